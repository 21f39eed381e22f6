/*
 * Connects GeckoView navigation callbacks to a BrowserApplication. Changes in back and forward
 * availability set or clear the disabled attribute of buttons in the frame window's page through
 * JavaScript, location changes update the URL bar, and page and subframe load requests are decided
 * by BrowserApplication.handleUrlLoad. Load errors go to the wrapped delegate. A request for a new
 * session launches a pop-up browser application and hands Gecko that child's session.
 */
package app.browser.delegates;

import app.gecko.session.TrackingGeckoSession;
import app.overlay.window.AndroidViewWindow;

import com.garsanix.vr_desktop.Applications.BrowserApplication;
import com.garsanix.vr_desktop.Applications.LauncherApplication;

import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebRequestError;

public class BrowserNavigationDelegate implements GeckoSession.NavigationDelegate {

    public final BrowserApplication application;
    public final TrackingGeckoSession session;
    public final GeckoSession.NavigationDelegate delegate;
    /**
     * Starts true and is cleared by the first onCanGoBack that reports true while the application
     * is not restoring. After that, back availability passes through unchanged.
     */
    public boolean historyPurgePending;

    public BrowserNavigationDelegate(BrowserApplication application, TrackingGeckoSession session, GeckoSession.NavigationDelegate delegate) {
        this.application = application;
        this.session = session;
        this.delegate = delegate;
        historyPurgePending = true;
    }

    @Override
    public void onCanGoBack(GeckoSession geckoSession, boolean value) {
        // On that first report the history is purged, the app is marked as a pop-up and the reload
        // button is enabled. The value is then forced to false, so the back button stays disabled
        // and canGoBack records false.
        if(!application.restoring && value && historyPurgePending) {
            historyPurgePending = false;
            session.purgeHistory();
            application.popUp = true;
            application.frameWindow.geckoView.evaluateJs("document.getElementById('reloadButton').removeAttribute('disabled')");
            value = false;
        }
        if(value) {
            application.frameWindow.geckoView.evaluateJs("document.getElementById('backwardButton').removeAttribute('disabled')");
        } else {
            application.frameWindow.geckoView.evaluateJs("document.getElementById('backwardButton').setAttribute('disabled', '')");
        }
        // Kept equal to the state just applied to the back button.
        application.canGoBack = value;
    }

    @Override
    public void onCanGoForward(GeckoSession geckoSession, boolean value) {
        BrowserApplication.setForwardEnabled(application, value);
    }

    @Override
    public GeckoResult<String> onLoadError(
            GeckoSession session, String uri, WebRequestError error) {
        return delegate.onLoadError(session, uri, error);
    }

    @Override
    public GeckoResult<AllowOrDeny> onLoadRequest(
            GeckoSession session, LoadRequest request) {
        return BrowserApplication.handleUrlLoad(application, request.uri);
    }

    @Override
    public void onLocationChange(GeckoSession session, String url) {
        BrowserApplication.updateUrlBarFor(application, url);
    }

    @Override
    public GeckoResult<AllowOrDeny> onSubframeLoadRequest(
            GeckoSession session, LoadRequest request) {
        return BrowserApplication.handleUrlLoad(application, request.uri);
    }

    @Override
    public GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
        // The child is launched with the popUpWindow argument and its content is cast to
        // AndroidViewWindow. Returning that view's session makes Gecko open the new page in the
        // child window.
        BrowserApplication child = (BrowserApplication) LauncherApplication.launchFromAction(application.vrHost, application, "Launch:com.garsanix.vr_desktop.Applications.BrowserApplication,arguments:popUpWindow");
        return GeckoResult.fromValue(((AndroidViewWindow)(child.content)).geckoView.getSession());
    }

}
