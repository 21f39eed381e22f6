/*
 * Asks the owning window to redraw whenever the surface texture reports a new frame, which ties
 * texture updates to the render loop.
 */
package app.overlay.window;

import android.graphics.SurfaceTexture;

public final class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {
    public final AndroidViewWindow owner;

    public FrameAvailableListener(AndroidViewWindow owner) {
        this.owner = owner;
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        owner.requestRedraw();
    }
}
