/*
 * Base for windows fed by a SurfaceTexture, holding the frame flags that SurfaceRenderer sets and
 * the task it queues.
 */
package app.overlay.window;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Build;

public abstract class TextureSurfaceHost implements BufferableWindow {
    /**
     * True below API 22, where render tasks go to VrOverlay.renderer instead of the shared surface
     * view.
     */
    public static final boolean legacyMode = Build.VERSION.SDK_INT < 22;
    public SurfaceTexture surfaceTexture;
    public int frameCount;
    public boolean frameReady;
    public RenderTask renderTask;
    public static TextureSurfaceHost.RenderSurfaceView sharedSurfaceView;

    public static class RenderSurfaceView extends GLSurfaceView {
        protected RenderSurfaceView() {
            super(null);
        }
    }

    public abstract class RenderTask implements Runnable {
    }
}
