/*
 * Hosts a GeckoView browser session inside a framed, resizable VR overlay window and ties browser
 * events to that window. The constructor builds the view, wires navigation, content and
 * page-message callbacks, wraps the view in an AndroidViewWindow and hands it to init. Fullscreen
 * state is shared by enterFullscreen and exitFullscreen through isFullscreen and the saved size
 * and angles. Page requests, the page's fullscreen button and host expand/stereo changes all lead
 * into those two methods. The host callback is removed again when the frame window is destroyed.
 */
package com.garsanix.vr_desktop.Applications;

import android.app.Activity;

import app.gecko.session.TrackingGeckoSession;
import app.cursor.VirtualCursor;
import app.vr.VrOverlay;
import app.render.projection.OrthoProjection;
import app.render.projection.PerspectiveProjection;
import app.ui.theme.ThemeDimens;
import app.overlay.window.AndroidViewWindow;
import app.overlay.window.OffsetLayer;
import app.overlay.window.ResizableWindow;
import app.overlay.window.RootWindowGroup;
import app.overlay.window.ViewNode;

import app.gecko.helpers.GlDrawHelper;

import com.garsanix.GeckoView.MyGeckoView;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebRequestError;

public class GeckoViewApplication  extends FramedWindowApplication {

    public VrOverlay host;
    public ThemeDimens layout;

    public GeckoViewApplication(LaunchConfig params) {
        host = params.activity;
        layout = params.themeSource;
        Activity context = host.activity;
        MyGeckoView geckoView = MyGeckoView.createView(host);

        GeckoSession session = geckoView.getSession();
        session.setNavigationDelegate(new GeckoSession.NavigationDelegate() {
            @Override
            public GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
                ViewNode  ancestor =surface.parent;
                while (!(ancestor instanceof OffsetLayer))
                    ancestor = ancestor.getParent();

                OffsetLayer offsetLayer = (OffsetLayer)ancestor;
                return GeckoResult.fromValue((((AndroidViewWindow)GeckoViewApplication.create(null, host, (RootWindowGroup) surface.parent, -offsetLayer.offsetX, -offsetLayer.offsetY,  480, 320).content)).geckoView.getSession());
            }
            @Override
            public GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
                int category = error.category;
                // Sent before the error page is built, so the window is told to draw even though
                // the failed page never reached that point.
                geckoView.postMessage("Start drawing content");

                // Readable names of the error category and code for the error page
                String categoryName;
                // Unlisted category values fall through to "UNKNOWN", so the page always gets a
                // label.
                switch (category) {
                    case 1: categoryName = "ERROR_CATEGORY_UNKNOWN"; break;
                    case 2: categoryName = "ERROR_CATEGORY_SECURITY"; break;
                    case 3: categoryName = "ERROR_CATEGORY_NETWORK"; break;
                    case 4: categoryName = "ERROR_CATEGORY_CONTENT"; break;
                    case 5: categoryName = "ERROR_CATEGORY_URI"; break;
                    case 6: categoryName = "ERROR_CATEGORY_PROXY"; break;
                    case 7: categoryName = "ERROR_CATEGORY_SAFEBROWSING"; break;
                    default: categoryName = "UNKNOWN"; break;
                }

                String codeName;
                switch (error.code) {
                    case 17: codeName = "ERROR_UNKNOWN"; break;
                    case 34: codeName = "ERROR_SECURITY_SSL"; break;
                    case 35: codeName = "ERROR_NET_INTERRUPT"; break;
                    case 36: codeName = "ERROR_UNSAFE_CONTENT_TYPE"; break;
                    case 37: codeName = "ERROR_UNKNOWN_HOST"; break;
                    case 38: codeName = "ERROR_PROXY_CONNECTION_REFUSED"; break;
                    case 39: codeName = "ERROR_SAFEBROWSING_MALWARE_URI"; break;
                    case 50: codeName = "ERROR_SECURITY_BAD_CERT"; break;
                    case 51: codeName = "ERROR_NET_TIMEOUT"; break;
                    case 52: codeName = "ERROR_CORRUPTED_CONTENT"; break;
                    case 53: codeName = "ERROR_MALFORMED_URI"; break;
                    case 54: codeName = "ERROR_UNKNOWN_PROXY_HOST"; break;
                    case 55: codeName = "ERROR_SAFEBROWSING_UNWANTED_URI"; break;
                    case 67: codeName = "ERROR_CONNECTION_REFUSED"; break;
                    case 68: codeName = "ERROR_CONTENT_CRASHED"; break;
                    case 69: codeName = "ERROR_UNKNOWN_PROTOCOL"; break;
                    case 71: codeName = "ERROR_SAFEBROWSING_HARMFUL_URI"; break;
                    case 83: codeName = "ERROR_UNKNOWN_SOCKET_TYPE"; break;
                    case 84: codeName = "ERROR_INVALID_CONTENT_ENCODING"; break;
                    case 85: codeName = "ERROR_FILE_NOT_FOUND"; break;
                    case 87: codeName = "ERROR_SAFEBROWSING_PHISHING_URI"; break;
                    case 99: codeName = "ERROR_REDIRECT_LOOP"; break;
                    case 101: codeName = "ERROR_FILE_ACCESS_DENIED"; break;
                    case 115: codeName = "ERROR_OFFLINE"; break;
                    case 131: codeName = "ERROR_PORT_BLOCKED"; break;
                    case 147: codeName = "ERROR_NET_RESET"; break;
                    default: codeName = "UNKNOWN"; break;
                }

                // The error page is returned as a data URL; GeckoView loads the returned string as
                // the page to show for the failed load.
                StringBuilder html = new StringBuilder("data:text/html,");
                // The template's $ERROR placeholder becomes both names joined by a line break,
                // e.g. "ERROR_CATEGORY_NETWORK<br>ERROR_NET_TIMEOUT".
                html.append(GlDrawHelper.readAssetString(host.activity, "errorTemplate.html").replace("$ERROR",
                        categoryName + "<br>" + codeName));

                return GeckoResult.fromValue(html.toString());
            }
        });

        // Sessions created from onNewSession get a null URL and skip this, leaving the session as
        // GeckoView supplied it.
        if (params.startUrl != null) {
            session.loadUri(params.startUrl);
            session.open(MyGeckoView.getRuntime(context));
        }

        params.bounds = new OrthoProjection(0 ,0,  1 , 1 );
        // The window keeps params.bounds; content is stored back into params so init can pick up
        // this window.
        AndroidViewWindow viewWindow = new AndroidViewWindow(host, geckoView, params.bounds);
        params.content = viewWindow;
        viewWindow.pointerType = params.inputMode;

        // Runs before any use of frameWindow below; the delegates and the listener read it.
        init(params);

        session.setContentDelegate(new GeckoSession.ContentDelegate() {
            @Override
            public void onFullScreen(GeckoSession session, boolean fullScreen) {
                // Page requests for fullscreen map onto the window's own resize-and-recenter, not
                // onto a change of the Android view.
                if (fullScreen) enterFullscreen();
                else exitFullscreen();
            }

            @Override
            public void onTitleChange(GeckoSession session, String pageTitle) {
                // The title is escaped because it is placed inside a JavaScript template literal
                // (backticks) below.
                String title = PromptApplication.escapeTemplateLiteral(pageTitle);
                AndroidViewWindow titleWindow = frameWindow;
                if(titleWindow.drawStarted){
                    titleWindow.geckoView.evaluateJs("document.getElementById('titleBar').textContent = `" + title + "`");
                }else{
                    // Retry until the page has started drawing
                    Runnable setPageTitleTask = new Runnable() {
                        // One try every 100 ms: the first post plus 24 reposts gives 25 tries,
                        // about 2.5 s, after which the title is dropped.
                        int retries = 24;
                        @Override
                        public void run() {
                            if(titleWindow.drawStarted){
                                titleWindow.geckoView.evaluateJs("document.getElementById('titleBar').textContent = `"
                                        + title + "`");
                            }else{
                                if(retries > 0) {
                                    VrOverlay.renderer.postDelayed(this, "setPageTitleTask", 100);
                                    retries--;
                                }
                            }
                        }
                    };

                    VrOverlay.renderer.postDelayed(setPageTitleTask, "setPageTitleTask", 100);
                }
            }

            @Override
            public void onMetaViewportFitChange(GeckoSession session, String viewportFit) {
                String pageUrl = ((TrackingGeckoSession) session).currentUrl;
            }
        });

        MyGeckoView frameView = this.frameWindow.geckoView;
        boolean showFullscreenButton = params.showFullscreenButton;
        // Returns true only for the fullscreen button, which consumes the message; "Page started"
        // returns false so other listeners still see it.
        MyGeckoView.MessageListener pageListener = message -> {
            if(message.startsWith("Page started")){
                // The page only shows its fullscreen button when the launch config allows it; this
                // event is resent on every page start.
                if(showFullscreenButton) frameView.sendEvent("EnableFullscreenButton");
            }else if(message.equals("fullScreenButtonPressed")){
                if(isFullscreen) exitFullscreen();
                else enterFullscreen();

                return true;
            }

            return false;
        };

        frameView.messageListeners.add(pageListener);


        VrOverlay.OverlayCallback callback = new VrOverlay.OverlayCallback() {
            boolean wasFullscreen;

            @Override public void onAttached() {}

            @Override public void onDraw() {}

            // Leaving fullscreen on an expand change, but remembering it, lets onStereoChanged
            // restore it afterwards.
            @Override public void onExpandChanged(boolean isExpanded) {
                wasFullscreen = isFullscreen;
                if(wasFullscreen) exitFullscreen();
            }

            @Override
            public void onStereoChanged(boolean stereoEnabled) {
                if(wasFullscreen){
                    // Re-enters fullscreen 500 ms later, so the size is taken from the host's eye
                    // width after the stereo switch.
                    VrOverlay.renderer.postDelayed(() -> maximizeFromTask(GeckoViewApplication.this), "Maximize", 500);
                }
            }
        };

        host.listeners.add(callback);

        // Without this the host would keep calling the callback, and with it exitFullscreen, after
        // the window is gone.
        frameWindow.destroyListener = new ViewNode.ChangeListener() {
            @Override
            public void onChanged() {
                host.listeners.remove(callback);
            }
        };
    }

    /**
     * Builds a window with no start URL at (x, y) and the given size, attaches its surface to the
     * group and asks the host view to redraw.
     */
    public static GeckoViewApplication create(String url, VrOverlay host, RootWindowGroup surface, float x, float y, int width, int height){
        LaunchConfig params = new LaunchConfig(null, host);
        params.x = x;
        params.y = y;
        params.width = width;
        params.height = height;
        GeckoViewApplication view = new GeckoViewApplication(params);
        surface.addChild(view.surface);
        host.view.requestRender();
        return view;
    }

    public int savedWidth, savedHeight;
    public float savedYaw, savedPitch;
    public boolean isFullscreen;

    /**
     * Saves the window's size and yaw/pitch only on the first entry, so repeated calls while
     * fullscreen resize and recenter again without overwriting the values exitFullscreen restores.
     */
    public final void enterFullscreen(){
        ResizableWindow window = this.frameWindow;
        PerspectiveProjection windowFrame = (PerspectiveProjection) window.target;

        if(!isFullscreen){
            savedWidth = windowFrame.viewWidth;
            savedHeight = windowFrame.viewHeight;
            savedYaw = windowFrame.targetYaw;
            savedPitch = windowFrame.targetPitch;

            isFullscreen = true;
        }

        float scale = window.geckoView.getScale();
        // Width is one eye's width plus the scaled right and top padding, so the frame's edges sit
        // outside the visible area.
        int width = host.getEyeWidth() + layout.paddingRight(scale) + layout.paddingTop(scale);
        // Height adds the scaled title-bar button size plus inset, and 4 more pixels, to the host
        // height.
        int height = host.height + (int)(scale * (layout.buttonSize() + layout.buttonInset())) + 4;



        window.resize(width, height);
        // Undo the offset of the nearest offset layer
        ViewNode ancestor =surface.parent;
        while (!(ancestor instanceof OffsetLayer))
            ancestor = ancestor.getParent();

        OffsetLayer offsetLayer = (OffsetLayer)ancestor;
        // Targeting the negated layer offset centres the window in view whatever offset the
        // surrounding layer applies.
        windowFrame.setTarget(-offsetLayer.offsetX, -offsetLayer.offsetY);
    }

    public final void exitFullscreen(){
        // Does nothing when not fullscreen, so repeated or nested calls, e.g. from the page's own
        // fullscreen exit, are harmless.
        if(!isFullscreen) return;
        ((AndroidViewWindow) content).geckoView.evaluateJs("document.exitFullscreen()");

        ResizableWindow window = this.frameWindow;

        window.resize(savedWidth, savedHeight);
        PerspectiveProjection windowFrame = (PerspectiveProjection) window.target;

        windowFrame.setTarget(savedYaw, savedPitch);

        isFullscreen = false;
    }

    /**
     * Static wrapper so a delayed task can re-enter fullscreen on a given instance.
     */
    public static void maximizeFromTask(GeckoViewApplication self){
        self.enterFullscreen();
    }

    /**
     * Launch options; startUrl may be null, and input mode defaults to FINGER with the fullscreen
     * button shown.
     */
    public static class LaunchConfig extends FramedWindowApplication.FramedWindowParams {
        public String startUrl;

        public VirtualCursor.PointerType inputMode = VirtualCursor.PointerType.FINGER;

        public boolean showFullscreenButton = true;

        public LaunchConfig(String url, VrOverlay vr) {
            super(null, null, vr);
            startUrl = url;
        }
    }

}
