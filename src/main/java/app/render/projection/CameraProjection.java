package app.render.projection;

import app.cursor.Matrix4;
import app.vr.VrOverlay;

/**
 * Perspective view whose projection matrices come from the parent's cameras.
 */
public class CameraProjection extends PerspectiveProjection {
    public VrOverlay parent;

    public CameraProjection(VrOverlay parent, float left, float top, int width, int height) {
        super(left, top, width, height);
        this.parent = parent;
    }

    /**
     * The projection matrix comes from the right camera and the canvas matrix from the left.
     */
    @Override
    public Matrix4 getProjectionMatrix() {
        return parent.rightCamera;
    }

    @Override
    public Matrix4 getCanvasMatrix() {
        return parent.leftCamera;
    }
}
