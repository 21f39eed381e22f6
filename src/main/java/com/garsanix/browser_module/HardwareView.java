/*
 * Draws the VrOverlay scene through a GLES 2 GLSurfaceView whose renderer reaches the overlay
 * through the listener, which it casts to VrOverlay.ViewListener. On surface creation it runs the
 * overlay's attach listeners, marks the shared shaders unlinked and re-initializes every window.
 * Each frame runs the overlay's draw listeners, pushes a new eye size to all windows when it
 * changed, then, holding the overlay's lock, runs drawToBuffer and hitTest for each bufferable
 * window before drawing every window per eye. onSurfaceChanged records the surface size on the
 * overlay.
 */
package com.garsanix.browser_module;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import app.cursor.ConfigChooser;
import app.overlay.window.BufferableWindow;
import app.overlay.window.ViewNode;
import app.render.projection.PerspectiveProjection;
import app.vr.VrOverlay;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES view for VrOverlay.
 */
public class HardwareView extends GLSurfaceView {

    public HardwareView.HardwareViewListener listener;

    public HardwareView(Context context, boolean onDemand){
        super(context);
        setEGLContextClientVersion(2);
        // The project's own ConfigChooser picks the EGL configuration with the arguments given
        // here.
        setEGLConfigChooser(new ConfigChooser(false, 0 , 0));
        getHolder().setFormat(PixelFormat.OPAQUE);
        // The EGL context may be dropped on pause, which is why onSurfaceCreated relinks shaders
        // and re-initializes windows.
        setPreserveEGLContextOnPause(false);
        setRenderer(new HardwareRenderer());
        // In on-demand mode frames are drawn only when requestRender is called, as windows do in
        // requestRedraw.
        if(onDemand)
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        else
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    public void setListener(HardwareView.HardwareViewListener listener) {
        this.listener = listener;
    }

    /**
     * Inner renderer for HardwareView
     */
    public class HardwareRenderer implements GLSurfaceView.Renderer {


        @Override
        public void onDrawFrame(GL10 gl) {
            // With no listener set, frames are left empty.
            if (HardwareView.this.listener == null) {
            } else {
                VrOverlay.ViewListener viewListener = (VrOverlay.ViewListener) listener;
                VrOverlay overlay = viewListener.outer;
                if (overlay.scene != null) {
                    if (viewListener.finishBeforeDraw) {
                        GLES20.glFinish();
                    }
                    for (int i = 0; i < overlay.listeners.size(); i++) {
                        overlay.listeners.get(i).onDraw();
                    }
                    ArrayList<ViewNode> windows = overlay.scene.getChildren();
                    int width = overlay.getEyeWidth();
                    int height = overlay.height;
                    // Sizes are pushed only when the eye width or overlay height changed since the
                    // last frame; the stored size is updated after the push.
                    if (width != viewListener.lastWidth || height != viewListener.lastHeight) {
                        synchronized (overlay) {
                            int size = windows.size();
                            for (int i = 0; i < size; i++) {
                                windows.get(i).setSize(width, height);
                            }
                            // The projection's pending reset flag is cleared together with the
                            // size push.
                            PerspectiveProjection.pendingReset = false;
                        }
                        viewListener.lastWidth = width;
                        viewListener.lastHeight = height;
                    }
                    synchronized (overlay) {
                        int size = windows.size();
                        for (int i = 0; i < size; i++) {
                            ViewNode window = windows.get(i);
                            // The hit tester is reset per window before drawToBuffer and hitTest. hitTest
                            // advances each window's invalidate state, which drawFrame relies on
                            // later in this frame.
                            if (window instanceof BufferableWindow) {
                                BufferableWindow bufferable = (BufferableWindow) window;
                                viewListener.trackerHolder.releaseAll();
                                bufferable.drawToBuffer();
                                bufferable.hitTest(viewListener.tracker);
                            }
                        }
                    }
                    // Each window is drawn with drawEye(true, first) and drawUnderlay; in stereo
                    // mode it is drawn again with drawEye(false, first) and drawOverlay, and first
                    // is true only for the first window.
                    synchronized (overlay) {
                        int size = windows.size();
                        int i = 0;
                        boolean first = true;
                        while (i < size) {
                            ViewNode window = windows.get(i);
                            overlay.drawEye(true, first);
                            window.drawUnderlay(overlay.textureShader);
                            if (overlay.stereo) {
                                overlay.drawEye(false, first);
                                window.drawOverlay(overlay.textureShader);
                            }
                            i++;
                            first = false;
                        }
                    }
                    overlay.textureShader.disableAttributes();
                    // Drain pending GL errors
                    while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {}
                }
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            gl.glViewport(0, 0, width, height);

            gl.glScissor(0, 0, width, height);

            if (HardwareView.this.listener != null) {
                VrOverlay overlay = ((VrOverlay.ViewListener)listener).outer;
                // The stored height feeds onDrawFrame's size check on the next frame.
                overlay.width = width;
                overlay.height = height;
            }

        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            if (listener == null) {
            } else {
                VrOverlay.ViewListener viewListener = (VrOverlay.ViewListener) listener;
                for (int i = 0; i < viewListener.outer.listeners.size(); i++) {
                    viewListener.outer.listeners.get(i).onAttached();
                }
                String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
                GLES20.glGetString(GLES20.GL_VENDOR);
                GLES20.glGetString(GLES20.GL_VERSION);
                // Mali-400 gets a glFinish before each frame
                viewListener.finishBeforeDraw = "Mali-400 MP".equals(renderer);
                VrOverlay overlay = viewListener.outer;
                // Program handles from a lost context are no longer valid, so the shared shaders
                // are marked unlinked.
                overlay.textureShader.linked = false;
                overlay.externalTextureShader.linked = false;
                overlay.loadingShader.linked = false;
                // Windows re-create their texture links on the new context.
                for (ViewNode window : overlay.scene.getChildren()) {
                    window.onInit();
                }
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }

    /**
     * Exposed listener for HardwareRenderer
     */
    public interface HardwareViewListener {
    }
}
