/*
 * Runs a web browser inside a framed VR window. The frame's own GeckoView draws the URL bar and
 * buttons, and the content GeckoView shows the page. The constructor wraps the content session's
 * navigation delegate and installs a progress delegate, and static helpers let other code update
 * the URL bar, the loading state and the forward button. Button presses in the frame page arrive
 * as text messages in handleMessage, which drives the content session. currentUrl, loading, popUp
 * and restoring keep the UI state so it can be replayed when the frame page asks to draw its
 * controls again.
 */
package com.garsanix.vr_desktop.Applications;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.browser.delegates.BrowserNavigationDelegate;
import app.browser.delegates.BrowserProgressDelegate;
import app.gecko.session.TrackingGeckoSession;
import app.httpserver.ResourceRequestHandler;
import app.overlay.window.AndroidViewWindow;
import app.util.strings.StringConcat;
import app.vr.VrOverlay;

import app.gecko.helpers.GlDrawHelper;

import com.garsanix.GeckoView.MyGeckoView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;

public class BrowserApplication extends GeckoViewApplication {

    /**
     * Start page served from the bundled assets; popup windows launch with no initial URL instead.
     */
    public static final String startPageUrl = ResourceRequestHandler.assetUrl("apps/browser/startPage/index.html");

    public VrOverlay vrHost;
    /**
     * When true, the "Start drawing frame" message reapplies currentUrl, the loading state and,
     * for popups, the enabled reload button once the controls are injected.
     */
    public boolean restoring;
    /**
     * Last URL written to the URL bar; it is blank while the blocked page is showing, because
     * updateUrlBar maps that URL to an empty string.
     */
    public String currentUrl = "";
    /**
     * canGoBack gates history navigation on the Back key; loading and popUp are replayed by the
     * frame-drawing message when restoring.
     */
    public boolean canGoBack, loading, popUp;

    public BrowserApplication(VrOverlay app) {
        this(app, "");
    }

    public BrowserApplication(VrOverlay app, String option) {
        // A "popUpWindow" option starts with a null URL; any other option, including the empty
        // default, opens the start page.
        super(
            new GeckoViewApplication.LaunchConfig(
                option.equals("popUpWindow") ? null : startPageUrl,
                app
            ) {{
                // The size is scaled by display density, so at density 2 the window is 1060 by
                // 640; barHeight stays 30 unscaled.
                float scale = 1 * MyGeckoView.getGlobalDisplayDensity();
                width = (int) (530 * scale);
                height = (int) (320 * scale);
                barHeight = 30;
            }}
        );
        vrHost = app;
        // Popups start in restoring mode, so the first controls drawing fills in their URL bar and
        // enables reload.
        if (option.equals("popUpWindow")) {
            popUp = true;
            restoring = true;
        }

        frameWindow.hoverEnabled = false;

        // The cast requires the content to be an AndroidViewWindow whose session is a
        // TrackingGeckoSession; otherwise a ClassCastException is thrown here.
        TrackingGeckoSession session = (TrackingGeckoSession) ((AndroidViewWindow) content).geckoView.getSession();
        GeckoSession.NavigationDelegate navigationDelegate = session.getNavigationDelegate();
        // The session's existing navigation delegate is handed to the replacement, together with
        // this application and the session.
        session.setNavigationDelegate(new BrowserNavigationDelegate(this, session, navigationDelegate));
        session.setProgressDelegate(new BrowserProgressDelegate(this));

        // One key listener serves both the frame view and the content view, so Back is handled
        // whichever of them receives the key.
        View.OnKeyListener onKey = (view, keyCode, event) ->
            handleBackKey(session, view, keyCode, event);
        frameWindow.geckoView.setOnKeyListener(onKey);
        ((AndroidViewWindow) content).geckoView.setOnKeyListener(onKey);

        // Touches with the secondary button held are reported as consumed, so right clicks reach
        // neither view; all other touches pass through.
        View.OnTouchListener onTouch = (v, me) -> (me.getButtonState() & MotionEvent.BUTTON_SECONDARY) > 0;
        frameWindow.geckoView.setOnTouchListener(onTouch);
        ((AndroidViewWindow) content).geckoView.setOnTouchListener(onTouch);

        MyGeckoView frameView = frameWindow.geckoView;
        // Messages from the frame view go to handleMessage, which interprets the control page's
        // text commands.
        MyGeckoView.MessageListener messageListener = message -> handleMessage(frameView, message);
        frameView.messageListeners.add(messageListener);
    }

    /**
     * Static forwarders to the instance methods, taking the target application explicitly.
     */
    public static void updateUrlBarFor(BrowserApplication self, String url) {
        self.updateUrlBar(url);
    }

    public static void setLoadingStateFor(BrowserApplication self, boolean loading) {
        self.setLoadingState(loading);
    }

    /**
     * Toggles the disabled attribute on the frame page's forward button.
     */
    public static void setForwardEnabled(BrowserApplication self, boolean enabled) {
        String jsId = "document.getElementById('forwardButton')";
        self.frameWindow.geckoView.evaluateJs(
            enabled ?
                jsId + ".removeAttribute('disabled')"
                :
                jsId + ".setAttribute('disabled', '')"
        );
    }

    /**
     * Decides whether the content session may load url and returns an already completed result.
     * Market links are handed to Android as a VIEW intent and denied, with any launch failure
     * ignored; blocked URLs send the session to the blocked page and are denied; everything else
     * is allowed.
     */
    public static GeckoResult handleUrlLoad(BrowserApplication self, String url) {
        AllowOrDeny result;
        if (!url.startsWith("file://") && url.startsWith("market://")) {
            try {
                self.vrHost.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ex) {
            }
            result = AllowOrDeny.DENY;
        }
        else if (GlDrawHelper.isBlockedUrl(url)) {
            String blockedPageUrl = self.getBlockedPageUrl();
            self.loadUrl(blockedPageUrl);
            result = AllowOrDeny.DENY;
        }
        else {
            result = AllowOrDeny.ALLOW;
        }
        return GeckoResult.fromValue(result);
    }

    /**
     * Asset URL of the blocked-site page; updateUrlBar compares against it to blank the bar.
     */
    public final String getBlockedPageUrl() {
        String relUrl = "PornBlocking/PornSiteBlocked.html";
        return ResourceRequestHandler.assetUrl(relUrl);
    }

    public final String normalizeUrl(String input) {
        String url = input.trim();
        if (!GlDrawHelper.isWebUrl(url) && (url.contains(" ") || !url.contains("."))) {
            try {
                url = "https://google.com/search?q=" + URLEncoder.encode(url, "utf-8");
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
        if (!GlDrawHelper.isWebUrl(url))
            url = StringConcat.concatTwo("http://", url);
        if (GlDrawHelper.isBlockedUrl(url))
            url = getBlockedPageUrl();
        return url;
    }

    /**
     * Only a Back key-down is consumed; every other key and every key-up returns false so the view
     * handles it. The key is read from the event, not from the keyCode argument.
     */
    public boolean handleBackKey(TrackingGeckoSession session, View view, int keyCode, KeyEvent event) {
        boolean consume = false;
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        // Back first hides a shown VR keyboard; only with none shown does it step
                        // back in history. The key is consumed either way, even when there is no
                        // history.
                        if (vrHost.keyboardInput.isKeyboardShown()) {
                            vrHost.keyboardInput.requestHide(null, 0);
                        }
                        else if (canGoBack) {
                            session.goBack();
                        }
                        consume = true;
                        break;
                }
                break;
        }
        return consume;
    }

    /**
     * The URL bar is updated at once with the requested URL, before the page reports any
     * navigation.
     */
    public final void loadUrl(String url) {
        ((AndroidViewWindow) content).geckoView.getSession().loadUri(url);
        updateUrlBar(url);
    }

    /**
     * Writes url into the frame page's text box and records it in currentUrl for later restoring.
     */
    public final void updateUrlBar(String url) {
        String blocked = getBlockedPageUrl();
        if (url.equals(blocked)) {
            url = "";
        }
        currentUrl = url;
        String jsId = "document.getElementById('urlText')";
        // Keep the URL from closing or interpolating the template literal
        String escapedUrl = url.replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$");
        frameWindow.geckoView.evaluateJs(
            jsId + ".value = `" + escapedUrl + "`"
        );
    }

    /**
     * Swaps the stop and reload buttons, showing stop while loading and reload otherwise; the flag
     * is kept for replay when restoring.
     */
    public final void setLoadingState(boolean loading) {
        this.loading = loading;
        frameWindow.geckoView.evaluateJs(
            loading ?
                "document.getElementById(  'stopButton').style.display = 'inline-block';" +
                "document.getElementById('reloadButton').style.display =         'none';"
                :
                "document.getElementById(  'stopButton').style.display =         'none';" +
                "document.getElementById('reloadButton').style.display = 'inline-block';"
        );
    }


    /**
     * Marks the window as a popup and enables the frame page's reload button.
     */
    public final void enableReload() {
        popUp = true;
        frameWindow.geckoView.evaluateJs(
            "document.getElementById('reloadButton').removeAttribute('disabled')"
        );
    }


    /**
     * Handles text commands from the frame page and returns true for each one acted on; "Start
     * drawing frame" and unknown messages return false.
     */
    public boolean handleMessage(MyGeckoView view, String message) {
        if (message.startsWith("Load URL: ")) {
            // Takes the text after the first colon and its following space, so "Load URL:
            // example.com" yields "example.com".
            String url = message.substring(message.indexOf(":") + 2);
            url = normalizeUrl(url);
            // Market links open through Android rather than in the content view.
            if (GlDrawHelper.isMarketUrl(url)) {
                try {
                    vrHost.activity.startActivity(
                        new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(url)
                        )
                    );
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else {
                loadUrl(url);
            }
        }
        else if (message.equals("Go backward")) {
            ((AndroidViewWindow) content).geckoView.getSession().goBack();
        }
        else if (message.equals("Go forward")) {
            ((AndroidViewWindow) content).geckoView.getSession().goForward();
        }
        else if (message.equals("Reload")) {
            ((AndroidViewWindow) content).geckoView.getSession().reload();
        }
        else if (message.equals("Stop")) {
            ((AndroidViewWindow) content).geckoView.getSession().stop();
        }
        else if (message.equals("Start drawing frame")) {
            // Injects the controls: the HTML and CSS go into extraUiContainer inside a template
            // literal, then the script runs.
            Activity act = vrHost.activity;
            String content = GlDrawHelper.readAssetString(act, "apps/browser/controls/content.html");
            String css = GlDrawHelper.readAssetString(act, "apps/browser/controls/content.css");
            String js = GlDrawHelper.readAssetString(act, "apps/browser/controls/content.js");
            view.evaluateJs("document.getElementById('extraUiContainer').innerHTML = `" + StringConcat.concatThree("<style>", css, "</style>") + content + "`");
            view.evaluateJs(js);
            // Replays the saved URL, the popup reload button and the loading state into the
            // freshly injected controls.
            if (restoring) {
                updateUrlBar(currentUrl);
                if (popUp) {
                    enableReload();
                }
                setLoadingState(loading);
            }
            return false;
        }
        else {
            return false;
        }
        return true;
    }

}
