/*
 * Builds a VR window that renders a themed, resizable frame and a content view into one
 * frame-buffered surface. FramedWindowParams carry the size, position, scale, bar height, theme
 * and content. init grows the size by the theme's padding, creates the camera projection and the
 * surface, and adds the frame and then the content as children. Resizing, closing and content
 * changes flow back through a resize callback and an optional WindowListener, and a "Page started"
 * message from the frame page applies the bar height.
 */
package com.garsanix.vr_desktop.Applications;

import app.browser.delegates.ComponentProvider;
import app.overlay.window.AndroidViewWindow;
import app.overlay.window.BufferableWindow;
import app.overlay.window.FrameBufferedWindow;
import app.overlay.window.ResizableWindow;
import app.overlay.window.ViewNode;
import app.overlay.window.WindowContainer;
import app.render.projection.CameraProjection;
import app.render.projection.OrthoProjection;
import app.render.projection.PerspectiveProjection;
import app.ui.theme.DarkTheme;
import app.ui.theme.ThemeDimens;
import app.vr.VrOverlay;

import com.garsanix.GeckoView.MyGeckoView;

public class FramedWindowApplication implements ComponentProvider {

    /**
     * Defaults give a 320 by 240 window at the origin with no bar, scale 1, and no content or
     * bounds.
     */
    public static class FramedWindowParams {

        public float x = 0, y = 0;
        public int width = 320, height = 240;
        public float barHeight = 0;
        public float scaleFactor = 1;
        public BufferableWindow content = null;
        public VrOverlay activity;
        public OrthoProjection bounds = null;
        public ThemeDimens themeSource;

        public boolean visible = true;

        /**
         * Only activity is kept and the first two arguments are ignored; the shared dark theme is
         * created on first use and reused by every later instance.
         */
        public FramedWindowParams(
            BufferableWindow unusedParent,
            OrthoProjection unusedSize,
            VrOverlay activity
        ) {
            this.activity = activity;
            if (DarkTheme.instance == null) {
                DarkTheme.instance = new DarkTheme();
            }
            this.themeSource = DarkTheme.instance;
        }
    }

    /**
     * canClose is asked when the frame closes; onClosed is called when the content reports a
     * change.
     */
    public interface WindowListener {
        public boolean canClose(ComponentProvider caller);
        public void onClosed(ComponentProvider caller);
    }

    /**
     * Set to null once the window has been closed; close returns early after that.
     */
    public FrameBufferedWindow surface;
    public PerspectiveProjection viewport;
    public ResizableWindow frameWindow;
    public ViewNode content;
    public VrOverlay activity;
    public WindowListener listener;

    @Override
    public ViewNode getController() {
        return this.surface;
    }

    @Override
    public PerspectiveProjection getConfig() { return viewport; }

    public FramedWindowApplication() {
    }

    public FramedWindowApplication(FramedWindowParams params) {
        init(params);
    }

    /**
     * Changes params in place: the width grows by paddingTop and paddingRight, and the height by
     * the inset for barHeight and by paddingLeft. For example 320 by 240 with padding 10 on each
     * side and an inset of 30 becomes 340 by 280.
     */
    public void init(FramedWindowParams params) {
        this.content = params.content;
        
        params.width += params.themeSource.paddingTop(params.scaleFactor);
        params.width += params.themeSource.paddingRight(params.scaleFactor);
        params.height += params.themeSource.insetForSize(params.scaleFactor, params.barHeight);
        params.height += params.themeSource.paddingLeft(params.scaleFactor);

        viewport = new CameraProjection(params.activity, params.x, params.y, params.width, params.height);
        surface = new FrameBufferedWindow(params.activity, (CameraProjection) viewport, params.activity.textureShader);
        surface.ignoreClip = true;

        this.activity = params.activity;
        frameWindow = new ResizableWindow(
            this.activity,
            new OrthoProjection(0, 0, params.width, params.height),
            params.themeSource,
            new ResizableWindow.ResizeCallback() {

                // Taken from params.bounds, which defaults to null, so the layout calls need the
                // caller to have set it.
                public OrthoProjection bounds = params.bounds;

                @Override
                public void layoutContent(ResizableWindow self, int offsetX, int offsetY) {
                    bounds.setOffset(offsetX, offsetY);
                }

                @Override
                public void layoutBorders(ResizableWindow self, int width, int height, int x, int y) {
                    viewport.setViewport(width, height);
                    bounds.setViewport(x, y);
                }

                public void requestRender() {
                    activity.view.requestRender();
                }

                // Does nothing once the window is already closed. Otherwise it queues a render,
                // and when there is no listener or the listener's canClose returns false, it
                // removes the surface from its parent layer and destroys it.
                @Override
                public void close() {
                    if (surface == null)
                        return;

                    activity.view.queueEvent(this::requestRender);

                    if (listener == null || !listener.canClose(FramedWindowApplication.this)) {
                        if (surface != null) {
                            WindowContainer parentLayer = surface.parent;
                            if (parentLayer != null) {
                                parentLayer.removeChild(surface);
                            }
                            surface.onDestroy();
                            surface = null;
                            activity.view.queueEvent(
                                () -> FramedWindowApplication.this.requestRender()
                            );
                        }
                    }
                }

            }
        );
        // The frame window resizes against viewport, and its anchors are on only when the window
        // is visible.
        this.frameWindow.target = viewport;
        this.frameWindow.anchorsEnabled = params.visible;
        this.frameWindow.geckoView.setScale(params.scaleFactor);
        if (this.content instanceof AndroidViewWindow) {
            ((AndroidViewWindow) this.content).geckoView.setScale(params.scaleFactor);
        }
        this.surface.addChild(this.frameWindow);
        // content comes from params.content, which is null by default and must be set before this
        // call.
        this.surface.addChild(this.content);

        // Any change reported by the content is passed to the listener as onClosed.
        this.content.setListener(new ViewNode.ChangeListener() {
            @Override
            public void onChanged() {
                if (FramedWindowApplication.this.listener != null) {
                    FramedWindowApplication.this.listener.onClosed(FramedWindowApplication.this);
                }
            }
        });

        final float barHeight = params.barHeight;
        MyGeckoView frameView = frameWindow.geckoView;
        // barHeight is captured here, so page messages apply the value given in params.
        MyGeckoView.MessageListener pageListener = (msg) -> onPageMessage(barHeight, msg);
        frameView.messageListeners.add(pageListener);
    }

    public void requestRender() {
        activity.view.requestRender();
    }

    /**
     * On "Page started" the frame gets the bar height as its border inset and as the
     * --extraBar-height CSS variable plus 0.2, so 30 gives "30.2px"; it then resizes at its
     * current size to lay out again. Returns false for every message.
     */
    public boolean onPageMessage(float barHeight, String message) {
        if (message.startsWith("Page started")) {
            ResizableWindow self = frameWindow;
            self.borderInset = barHeight;
            MyGeckoView frameView = self.geckoView;
            frameView.evaluateJs("document.documentElement.style.setProperty('--extraBar-height', '" + (barHeight + 0.2F) + "px')");
            self.resize(self.viewport.currentWidth, self.viewport.currentHeight);
        }
        return false;
    }

}
