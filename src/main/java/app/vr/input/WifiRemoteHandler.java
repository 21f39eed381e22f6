/*
 * Handles WiFi remote events: after the base class queues its not-responding toast, it asks the
 * WiFi connection to reconnect.
 */
package app.vr.input;

public class WifiRemoteHandler extends RemoteConnectionHandler {
    public final VrInputManager manager;

    public WifiRemoteHandler(VrInputManager manager) {
        super(manager);
        this.manager = manager;
    }

    @Override
    public void onEvent() {
        super.onEvent();
        this.manager.wifiRemote.requestConnect();
    }
}
