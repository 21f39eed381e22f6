/*
 * Installed by TrackingGeckoSession as the Gecko navigation delegate, it passes each callback on
 * to the delegate the session holds in navigationDelegate. That delegate is read at call time, so
 * a later change takes effect at once. With none set, callbacks that return a result give null and
 * void ones do nothing. Location changes also update the session's currentUrl, with or without a
 * delegate.
 */
package app.gecko.session;

import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.NavigationDelegate;
import org.mozilla.geckoview.GeckoSession.NavigationDelegate.LoadRequest;
import org.mozilla.geckoview.WebRequestError;

/**
 * 导航事件转发类，负责将Gecko引擎的导航事件转发给TrackingGeckoSession中设置的导航委托
 */
public class NavigationForwarder implements NavigationDelegate {
    // 持有一个TrackingGeckoSession实例，用于事件转发
    public final TrackingGeckoSession owner;

    // 构造方法，传入一个TrackingGeckoSession实例
    public NavigationForwarder(TrackingGeckoSession owner) {
        // The owner's fields are read on each call and never copied here, so the forwarder holds
        // no state of its own.
        this.owner = owner;
    }

    // 实现NavigationDelegate接口方法，处理加载错误
    @Override
    public GeckoResult<String> onLoadError(
            GeckoSession session, String uri, WebRequestError error) {
        // Read into a local once so the null check and the call use the same delegate even if the
        // session's field changes between them.
        NavigationDelegate delegate = owner.navigationDelegate;
        return delegate != null
                ? delegate.onLoadError(session, uri, error)
                : null;
    }

    // 实现NavigationDelegate接口方法，处理加载请求
    @Override
    public GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session,
                                                  LoadRequest request) {
        NavigationDelegate delegate = owner.navigationDelegate;
        return delegate != null
                ? delegate.onLoadRequest(session, request)
                : null;
    }

    // 实现NavigationDelegate接口方法，处理返回能力变化
    @Override
    public void onCanGoBack(GeckoSession session, boolean canGoBack) {
        NavigationDelegate delegate = owner.navigationDelegate;
        if (delegate != null) {
            delegate.onCanGoBack(session, canGoBack);
        }
    }

    // 实现NavigationDelegate接口方法，处理前进能力变化
    @Override
    public void onCanGoForward(GeckoSession session, boolean canGoForward) {
        NavigationDelegate delegate = owner.navigationDelegate;
        if (delegate != null) {
            delegate.onCanGoForward(session, canGoForward);
        }
    }

    // 实现NavigationDelegate接口方法，处理子框架加载请求
    @Override
    public GeckoResult<AllowOrDeny> onSubframeLoadRequest(GeckoSession session,
                                                          LoadRequest request) {
        // Subframe requests are forwarded separately from top-level ones; with no delegate the
        // result is null.
        NavigationDelegate delegate = owner.navigationDelegate;
        return delegate != null
                ? delegate.onSubframeLoadRequest(session, request)
                : null;
    }

    // 实现NavigationDelegate接口方法，处理新会话创建
    @Override
    public GeckoResult<GeckoSession> onNewSession(GeckoSession session,
                                                  String uri) {
        // With no delegate, no new session is supplied and the result is null.
        NavigationDelegate delegate = owner.navigationDelegate;
        return delegate != null
                ? delegate.onNewSession(session, uri)
                : null;
    }

    // 实现NavigationDelegate接口方法，处理位置变化
    @Override
    public void onLocationChange(GeckoSession session, String url) {
        // Stored before forwarding, so the delegate already sees currentUrl set to the new url.
        owner.currentUrl = url;
        NavigationDelegate delegate = owner.navigationDelegate;
        if (delegate != null) {
            delegate.onLocationChange(session, url);
        }
    }
}
