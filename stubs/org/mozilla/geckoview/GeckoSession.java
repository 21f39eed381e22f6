// Stand-in for the GeckoView engine, which is not served here. It draws nothing and fetches nothing;
// it does the engine's bookkeeping for the calls it gets: a load asks the navigation delegate
// (onLoadRequest) and, when allowed, enters a history list that goBack/goForward/purgeHistory move
// through; each page shown is reported (page start, location, back/forward availability, page
// stop) and recorded in `loads`. Loads asked for before open() wait for it. Every session made is
// listed in `sessions`, so a test or the start can read what was loaded; what pages were sent is on
// getWebExtensionController().ports (see WebExtension), and the events a page was handed are on
// getPanZoomController().events.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

public class GeckoSession {
    /** Every session made, in order. */
    public static final List<GeckoSession> sessions = new ArrayList<>();

    /** Every page this session showed (loads, history moves, reloads), in order. */
    public final List<String> loads = new ArrayList<>();
    public final List<String> history = new ArrayList<>();
    public int historyIndex = -1;

    private boolean open;
    private String pendingUri;
    private NavigationDelegate mNavigationDelegate;
    private ProgressDelegate mProgressDelegate;
    private ContentDelegate mContentDelegate;
    private CompositorController compositorController;
    private final WebExtension.SessionController webExtensionController = new WebExtension.SessionController();
    private final PanZoomController panZoomController = new PanZoomController();

    /**
     * The settings are ignored here, while the engine applies them to the session.
     */
    public GeckoSession(final GeckoSessionSettings settings) {
        sessions.add(this);
    }

    public void open(final GeckoRuntime runtime) {
        open = true;
        if (pendingUri != null) {
            final String uri = pendingUri;
            pendingUri = null;
            loadUri(uri);
        }
    }

    public void close() {
        open = false;
        webExtensionController.disconnectAll();
    }

    public void loadUri(final String uri) {
        if (!open) {
            pendingUri = uri;
            return;
        }
        GeckoResult<AllowOrDeny> decision = mNavigationDelegate == null ? null
                : mNavigationDelegate.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri));
        if (decision == null) {
            decision = GeckoResult.fromValue(AllowOrDeny.ALLOW);
        }
        decision.accept(answer -> {
            if (answer == AllowOrDeny.DENY) {
                return;
            }
            while (history.size() > historyIndex + 1) {
                history.remove(history.size() - 1);
            }
            history.add(uri);
            historyIndex = history.size() - 1;
            showPage();
        });
    }

    public void goBack() {
        if (open && historyIndex > 0) {
            historyIndex--;
            showPage();
        }
    }

    public void goForward() {
        if (open && historyIndex < history.size() - 1) {
            historyIndex++;
            showPage();
        }
    }

    public void reload() {
        if (open && historyIndex >= 0) {
            showPage();
        }
    }

    public void stop() {
        // Pages are shown at once here, so no load is ever left in progress to stop.
    }

    public void purgeHistory() {
        if (historyIndex < 0) {
            return;
        }
        final String current = history.get(historyIndex);
        history.clear();
        history.add(current);
        historyIndex = 0;
        if (mNavigationDelegate != null) {
            mNavigationDelegate.onCanGoBack(this, false);
            mNavigationDelegate.onCanGoForward(this, false);
        }
    }

    private void showPage() {
        final String uri = history.get(historyIndex);
        loads.add(uri);
        // The previous page is gone, and with it the ports its scripts had open.
        webExtensionController.disconnectAll();
        // onProgressChange is never sent here, though the engine reports progress between page
        // start and page stop.
        if (mProgressDelegate != null) {
            mProgressDelegate.onPageStart(this, uri);
        }
        if (mNavigationDelegate != null) {
            mNavigationDelegate.onLocationChange(this, uri);
            mNavigationDelegate.onCanGoBack(this, historyIndex > 0);
            mNavigationDelegate.onCanGoForward(this, historyIndex < history.size() - 1);
        }
        // Always a success here, while the engine reports a failed load as false.
        if (mProgressDelegate != null) {
            mProgressDelegate.onPageStop(this, true);
        }
    }

    public void setNavigationDelegate(final NavigationDelegate delegate) {
        mNavigationDelegate = delegate;
    }

    public NavigationDelegate getNavigationDelegate() {
        return mNavigationDelegate;
    }

    public void setProgressDelegate(final ProgressDelegate delegate) {
        mProgressDelegate = delegate;
    }

    /**
     * Stored but never called here, while the engine reports title, full screen and viewport fit
     * changes through it.
     */
    public void setContentDelegate(final ContentDelegate delegate) {
        mContentDelegate = delegate;
    }

    public CompositorController getCompositorController() {
        if (compositorController == null) {
            compositorController = new CompositorController();
        }
        return compositorController;
    }

    public GeckoDisplay acquireDisplay() {
        return new GeckoDisplay();
    }

    public WebExtension.SessionController getWebExtensionController() {
        return webExtensionController;
    }

    public PanZoomController getPanZoomController() {
        return panZoomController;
    }

    public interface NavigationDelegate {
        class LoadRequest {
            public final String uri;

            LoadRequest(final String uri) {
                this.uri = uri;
            }
        }

        default void onLocationChange(final GeckoSession session, final String url) {
        }

        default void onCanGoBack(final GeckoSession session, final boolean canGoBack) {
        }

        default void onCanGoForward(final GeckoSession session, final boolean canGoForward) {
        }

        default GeckoResult<AllowOrDeny> onLoadRequest(final GeckoSession session, final LoadRequest request) {
            return null;
        }

        default GeckoResult<AllowOrDeny> onSubframeLoadRequest(final GeckoSession session, final LoadRequest request) {
            return null;
        }

        default GeckoResult<GeckoSession> onNewSession(final GeckoSession session, final String uri) {
            return null;
        }

        default GeckoResult<String> onLoadError(final GeckoSession session, final String uri, final WebRequestError error) {
            return null;
        }
    }

    public interface ProgressDelegate {
        default void onPageStart(final GeckoSession session, final String url) {
        }

        default void onPageStop(final GeckoSession session, final boolean success) {
        }

        default void onProgressChange(final GeckoSession session, final int progress) {
        }
    }

    public interface ContentDelegate {
        default void onTitleChange(final GeckoSession session, final String title) {
        }

        default void onFullScreen(final GeckoSession session, final boolean fullScreen) {
        }

        default void onMetaViewportFitChange(final GeckoSession session, final String viewportFit) {
        }
    }
}
