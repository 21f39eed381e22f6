/*
 * Specialises PerspectiveProjection so that the projection and canvas matrices are read from the
 * overlay's camera fields on every call. The view and model-view matrices still come from the
 * inherited per-eye results.
 */
package app.render.projection;

import app.cursor.Matrix4;
import app.vr.VrOverlay;

/**
 * Perspective view whose projection matrices come from the overlay's cameras.
 */
public class CameraProjection extends PerspectiveProjection {
    public VrOverlay overlay;

    public CameraProjection(VrOverlay overlay, float defaultYaw, float defaultPitch, int width, int height) {
        super(defaultYaw, defaultPitch, width, height);
        this.overlay = overlay;
    }

    @Override
    public Matrix4 getProjectionMatrix() {
        // The right camera serves as the projection matrix and the left camera as the canvas
        // matrix.
        return overlay.rightCamera;
    }

    @Override
    public Matrix4 getCanvasMatrix() {
        return overlay.leftCamera;
    }
}
