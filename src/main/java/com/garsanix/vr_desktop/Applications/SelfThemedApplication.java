/*
 * Shows a web page inside a resizable, theme-framed window that sits within a FrameBufferedWindow
 * on the VR overlay. initialize builds the camera projection, then the buffered window, then the
 * framed window. The frame's theme reads the projection's viewport, and layout callbacks keep that
 * viewport up to date. GeckoSession delegates open pop-ups as new windows and copy page titles
 * into the page's title bar. Closing asks the optional WindowListener first, then hides or
 * releases the window.
 */
package com.garsanix.vr_desktop.Applications;

import android.content.Context;

import app.vr.VrOverlay;
import app.browser.delegates.ComponentProvider;
import app.render.projection.CameraProjection;
import app.render.projection.OrthoProjection;
import app.render.projection.PerspectiveProjection;
import app.ui.theme.ThemeDimens;
import app.ui.theme.ThemeMath;
import app.overlay.window.AndroidViewWindow;
import app.overlay.window.FrameBufferedWindow;
import app.overlay.window.ResizableWindow;
import app.overlay.window.RootWindowGroup;
import app.overlay.window.ViewNode;

import org.json.JSONObject;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;

public class SelfThemedApplication implements ComponentProvider {
	public VrOverlay host;

	public ResizableWindow framedWindow;
	public FrameBufferedWindow window;
	public PerspectiveProjection projection;

	/**
	 * Optional. close() asks it through canClose, and the destroy listener calls its onClosed;
	 * when it is null, close always hides or releases.
	 */
	public FramedWindowApplication.WindowListener windowListener;

	@Override
	public ViewNode getController() {
		return window;
	}

	@Override
	public PerspectiveProjection getConfig() {
		return projection;
	}

	/**
	 * Detaches and destroys the buffered window, then queues a render request on host.view so the
	 * removal is drawn. A second call finds window null and does nothing.
	 */
	public void release() {
		if (window == null) return;
		if (window.parent != null) {
			window.parent.removeChild(window);
		}
		window.onDestroy();
		window = null;

		host.view.queueEvent(this::requestRender);
	}

	public void requestRender() {
		host.view.requestRender();
	}

	public void initialize(LaunchParams params) {
		host = params.activity;
		projection = new CameraProjection(host, params.x, params.y, params.width, params.height);

		// The cast holds because the line above always assigns a CameraProjection.
		window = new FrameBufferedWindow(host, (CameraProjection) projection, host.textureShader);
		window.ignoreClip = true;

		ThemeDimens baseDimens = params.themeSource;
		// Serves the theme's content page under "<themeName>.html"
		host.resources.entries.put(params.themeName + ".html", "<include>/assets/" + baseDimens.themeAssetPath(host.activity) + "/content.html</include>");

		// Copied into locals so the anonymous classes below capture the values as they were at
		// initialize; later edits to params have no effect on this window.
		String startUrl = params.startUrl;
		float scale = params.scaleFactor;
		boolean floating = params.floating;
		boolean hideOnClose = params.hideOnClose;
		ResizableWindow.ResizeCallback resizeCallback = new ResizableWindow.ResizeCallback() {
			@Override
			public void layoutBorders(ResizableWindow window, int innerWidth, int innerHeight, int borderSize, int headerSize) {
				// Keeps the projection viewport in step with the frame's inner area, which
				// textSize, titleBarHeight and paddingBottom then read.
				projection.setViewport(innerWidth, innerHeight);
			}

			@Override
			public void layoutContent(ResizableWindow window, int innerWidth, int innerHeight) {
			}

			@Override
			public void close() {
				// Guards against a close arriving after release() has already cleared the window.
				if (SelfThemedApplication.this.window == null) return;
				host.view.queueEvent(this::redraw);

				FramedWindowApplication.WindowListener l = windowListener;
				// With no listener, or a listener whose canClose returns false, the window is
				// hidden with touch disabled when hideOnClose is set, and released otherwise.
				if (l == null || !l.canClose(SelfThemedApplication.this)) {
					if (hideOnClose) {
						SelfThemedApplication.this.window.childGroup.setVisible(false);
						SelfThemedApplication.this.window.childGroup.enabledTouch = false;
					} else {
						release();
					}
				}
			}

			public void redraw() {
				host.view.requestRender();
			}
		};

		framedWindow = new ResizableWindow(host, new OrthoProjection(0, 0, params.width, params.height), new ThemeDimens() {
			@Override
			public int iconMargin() {
				return baseDimens.iconMargin();
			}

			@Override
			public int tightMargin() {
				return 0;
			}

			@Override
			public int largeIconSize() {
				return baseDimens.largeIconSize();
			}

			@Override
			public int textSize() {
				// framedWindow is still null until the ResizableWindow constructor returns, so the
				// launch scale factor is used instead; for example, viewWidth 1000 with scale 2
				// gives 500.
				float scaledWidth = projection.viewWidth / (framedWindow == null ? scale : framedWindow.getScaledX());
				return (int) scaledWidth;
			}

			@Override
			public int titleBarHeight(float extraBarHeight) {
				// A non-floating frame makes the title bar the whole scaled height; a floating one
				// keeps the base theme's bar and gives the rest to paddingBottom.
				return floating ? baseDimens.titleBarHeight(0) : scaledHeight();
			}

			public final int scaledHeight() {
				float scaledHeight = projection.viewHeight / (framedWindow == null ? scale : framedWindow.getScaledY());
				return (int) scaledHeight;
			}

			@Override
			public int smallIconSize() {
				return 0;
			}

			@Override
			public int listMargin() {
				return 0;
			}

			@Override
			public boolean isDark() {
				return baseDimens.isDark();
			}

			@Override
			public int buttonSize() {
				return baseDimens.buttonSize();
			}

			@Override
			public int edgeMargin() {
				return 0;
			}

			@Override
			public int shadowColor() {
				return baseDimens.shadowColor();
			}

			@Override
			public int buttonInset() {
				return baseDimens.buttonInset();
			}

			@Override
			public int paddingBottom() {
				// For example, viewHeight 600, scale 2 and a base bar of 40 give a scaled height
				// of 300 and a bottom padding of 260.
				return floating ? scaledHeight() - baseDimens.titleBarHeight(0) : 0;
			}

			@Override
			public int zeroInset() {
				return 0;
			}

			@Override
			public int paddingLeft(float px) {
				return ThemeMath.leftInset(this, px);
			}

			@Override
			public int paddingTop(float px) {
				return ThemeMath.topInset(this, px);
			}

			@Override
			public int paddingRight(float px) {
				return ThemeMath.bottomInset(this, px);
			}

			@Override
			public int insetForSize(float px, float size) {
				return ThemeMath.insetForSize(this, px, size);
			}

			@Override
			public String resolvedThemePath(Context context) {
				// The frame loads startUrl as its page instead of a theme asset, so no asset path
				// is returned.
				return startUrl;
			}

			@Override
			public String themeAssetPath(Context context) {
				return null;
			}
		}, resizeCallback);
		framedWindow.target = projection;
		framedWindow.anchorsEnabled = params.visible;
		framedWindow.pointerType = params.inputMode;

		window.addChild(framedWindow);

		GeckoSession session = framedWindow.geckoView.getSession();
		session.setNavigationDelegate(new GeckoSession.NavigationDelegate() {
			@Override
			public GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
				// A pop-up opens a new 480x320 GeckoView window at the origin of the same root
				// group and returns its session; this needs window to be attached to a
				// RootWindowGroup.
				return GeckoResult.fromValue(((AndroidViewWindow) GeckoViewApplication.create(null, host, (RootWindowGroup) SelfThemedApplication.this.window.parent, 0.0f, 0.0f, 480, 320).content).geckoView.getSession());
			}
		});

		session.setContentDelegate(new GeckoSession.ContentDelegate() {
			@Override
			public void onTitleChange(GeckoSession session, String title) {
				// JSONObject.quote turns the title into a valid JS string literal, and
				// String.valueOf turns a null title into the text null.
				framedWindow.geckoView.evaluateJs("document.getElementById('titleBar').textContent = " + JSONObject.quote(String.valueOf(title)));
			}
		});

		// Runs when the frame is destroyed and passes this application to the listener's onClosed.
		framedWindow.destroyListener = new ViewNode.ChangeListener() {
			@Override
			public void onChanged() {
				FramedWindowApplication.WindowListener l = windowListener;
				if (l != null) {
					l.onClosed(SelfThemedApplication.this);
				}
			}
		};
	}

	public void refresh() {
		framedWindow.resize(framedWindow.viewport.currentWidth, framedWindow.viewport.currentHeight);
	}

	/**
	 * All fields stay null until initialize is called, as SettingsApplication does in its
	 * constructor.
	 */
	public SelfThemedApplication() {
	}

	public SelfThemedApplication(LaunchParams params) {
		initialize(params);
	}

	public static class LaunchParams extends GeckoViewApplication.LaunchConfig {
		public String themeName;

		public boolean floating = false;
		/**
		 * When true, close() hides the window instead of releasing it.
		 */
		public boolean hideOnClose = true;

		public LaunchParams(String startUrl, VrOverlay context) {
			super(startUrl, context);
		}
	}
}
