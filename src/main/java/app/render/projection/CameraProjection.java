package app.render.projection;

import app.cursor.Matrix4;
import app.vr.VrOverlay;

/**
 * Perspective view whose projection matrices come from the parent's cameras.
 */
public class CameraProjection extends PerspectiveProjection {
    public VrOverlay parent;

    public CameraProjection(VrOverlay parent, float defaultYaw, float defaultPitch, int width, int height) {
        super(defaultYaw, defaultPitch, width, height);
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
