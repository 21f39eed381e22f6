/*
 * Owns the HardwareView that renders the overlay, adding it at index 0 of the container so it
 * comes before the container's other children. It also holds the shaders, per-eye camera matrices
 * and listener list used while drawing. drawEye prepares the default framebuffer for one eye, and
 * setIpd moves the two eye cameras apart. setStereo notifies listeners both before and after the
 * stereo flag changes.
 */
package app.vr;

import android.app.Activity;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.cursor.FrameScheduler;
import app.cursor.Matrix4;
import app.cursor.ShaderProgram;
import app.cursor.ToastPresenter;
import app.httpserver.ResourceMap;
import app.overlay.window.WindowContainer;
import app.vr.input.KeyboardInputController;
import app.vr.input.VrInputManager;

import com.garsanix.browser_module.HardwareView;
import com.garsanix.vr_desktop.Applications.SettingsApplication;

import java.util.ArrayList;

public class VrOverlay {
    /**
     * Static, so each new overlay replaces the scheduler that every instance sees.
     */
    public static FrameScheduler renderer;
    public Activity activity;
    public ViewGroup container;
    public VrInputManager inputManager;
    public WindowContainer scene;
    public KeyboardInputController keyboardInput;
    public LoadingScene loadingShader;
    public int width;
    public int height;
    public boolean stereo = false;
    public HardwareView view;
    public float lookingAroundScale = 0.0f;
    public float ipd = 0.0f;
    public ArrayList<OverlayCallback> listeners = new ArrayList<>();
    public ShaderProgram textureShader = new ShaderProgram(null, null, true, true, false);
    public ShaderProgram externalTextureShader = new ShaderProgram(null, null, true, true, true);
    public Matrix4 leftCamera = new Matrix4(true);
    public Matrix4 rightCamera = new Matrix4(true);
    public SettingsApplication.SettingsListener settings;
    public ToastPresenter toastManager;
    public ResourceMap resources = new ResourceMap();

    public interface OverlayCallback {
        void onAttached();

        void onDraw();

        void onExpandChanged(boolean expanded);

        void onStereoChanged(boolean stereo);
    }

        /**
         * Each listener gets its own tracker, already linked to trackerHolder so releaseAll can
         * recycle its rects.
         */
        public class ViewListener implements HardwareView.HardwareViewListener {
        public int downX;
        public int downY;
        public boolean pressed;
        public RectTracker.TrackerOwner trackerHolder;
        public RectTracker tracker;
        public VrOverlay outer = VrOverlay.this;
        public boolean finishBeforeDraw;
        public int lastWidth;
        public int lastHeight;

        public ViewListener() {
            this.pressed = false;
            this.trackerHolder = new RectTracker.TrackerOwner();
            this.tracker = new RectTracker(this.trackerHolder);
        }
    }

    public VrOverlay(Activity activity, ViewGroup container, FrameScheduler renderer) {
        this.activity = activity;
        this.container = container;
        VrOverlay.renderer = renderer;
        this.view = new HardwareView(activity, true);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.view.setLayoutParams(flp);
        this.view.setListener(new ViewListener());
        container.addView(this.view, 0);
        this.keyboardInput = new KeyboardInputController(this);
        this.loadingShader = new LoadingScene(activity);
    }


    public int getEyeWidth() {
        // Example: width 2560 gives 1280 per eye in stereo and 2560 otherwise.
        return this.stereo ? this.width / 2 : this.width;
    }

    public void drawEye(boolean rightEye, boolean postDraw) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        int w = getEyeWidth();
        int h = this.height;
        if (rightEye) {
            // In stereo the right eye starts at x = w, the right half; in mono both eyes cover the
            // same full area.
            GLES20.glViewport(this.stereo ? w : 0, 0, w, h);
            GLES20.glScissor(this.stereo ? w : 0, 0, w, h);
        } else {
            GLES20.glViewport(0, 0, w, h);
            GLES20.glScissor(0, 0, w, h);
        }
        // The scissor keeps the clear and later draws inside the current eye's area and out of the
        // other half.
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        // The clear happens only when postDraw is set, and it writes alpha 0.
        if (postDraw) {
            GLES20.glClearColor(0.7f, 0.7f, 0.7f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending, so textures with transparency composite over what is already
        // drawn.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        this.textureShader.use();
    }

    public void setIpd(float x) {
        this.ipd = x;
        this.leftCamera.setIdentity();
        this.rightCamera.setIdentity();
        // The two cameras move in opposite directions; for example, x = 0.03 puts the left at
        // +0.03 and the right at -0.03.
        Matrix.translateM(this.leftCamera.values, 0, x, 0.0f, 0.0f);
        this.rightCamera.translate(-x, 0.0f, 0.0f);
        // Requests a frame so the new eye offsets show without waiting for other changes.
        this.view.requestRender();
    }

    public void setStereo(boolean val) {
        // Acts only on a real change. onExpandChanged sees the old stereo value and
        // onStereoChanged sees the new one.
        if (this.stereo != val) {
            int i;
            for (i = 0; i < this.listeners.size(); i++) {
                this.listeners.get(i).onExpandChanged(val);
            }
            this.stereo = val;
            for (i = 0; i < this.listeners.size(); i++) {
                this.listeners.get(i).onStereoChanged(val);
            }
        }
    }
}
