package app.gecko.session;

import org.mozilla.geckoview.WebExtension;

/**
 * 消息委托适配器，将 WebExtension.PortDelegate 适配为 MessageDelegate。
 * 核心功能：
 * Port 连接回调：收到新 Port 连接时，将其绑定到预设的 PortDelegate 上
 */
public final class ExtensionMessageBridge implements WebExtension.MessageDelegate {

    /**
     * The same delegate is shared by every port that connects.
     */
    public final WebExtension.PortDelegate portDelegate;

    public ExtensionMessageBridge(final WebExtension.PortDelegate delegate) {
        this.portDelegate = delegate;
    }

    @Override
    public void onConnect(final WebExtension.Port port) {
        // 绑定固定的 PortDelegate 到新连接的 Port 上
        port.setDelegate(portDelegate);
    }
}
