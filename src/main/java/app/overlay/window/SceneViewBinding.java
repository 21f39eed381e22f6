/*
 * Draws the scene's texture through an orthographic projection rather than the perspective camera.
 * The quad is placed at the screen point computed by updateTouch and shifted by fixed offsets. The
 * ortho projection and canvas matrices come directly from the overlay's right and left camera
 * matrices. setSize keeps the ortho screen size in step with the base class. Each drawPass copies
 * the viewport, recomputes the offset and matrix, and then shifts the view sideways for the eye
 * being drawn.
 */
package app.overlay.window;

import app.gecko.helpers.GlDrawHelper;
import app.cursor.Matrix4;
import app.cursor.ShaderProgram;
import app.render.projection.OrthoProjection;
import app.render.projection.PerspectiveProjection;
import app.render.texture.RenderTarget;
import app.vr.VrOverlay;

public class SceneViewBinding extends SceneBase {
    public float offsetX, offsetY;
    public OrthoProjection cameraView;

    public SceneViewBinding(VrOverlay overlay, RenderTarget texture, float offsetX, float offsetY) {
        super(overlay, texture);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        cameraView = new OrthoProjection(0, 0, camera.viewWidth, camera.viewHeight) {
            @Override
            public Matrix4 getProjectionMatrix() {
                return overlay.rightCamera;
            }

            @Override
            public Matrix4 getCanvasMatrix() {
                return overlay.leftCamera;
            }
        };
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        OrthoProjection orthoProjection = cameraView;
        orthoProjection.screenWidth = width;
        orthoProjection.screenHeight = height;
        orthoProjection.updateMatrix();
    }

    @Override
    public boolean drawPass(ShaderProgram shaderProgram, boolean leftEye) {
        OrthoProjection orthoProjection = cameraView;
        orthoProjection.setViewport(camera.viewWidth, camera.viewHeight);
        orthoProjection = cameraView;
        // x is screenX minus offsetX, and y is screenY plus offsetY minus currentHeight, truncated
        // to int; for example, screenY 500, offsetY 20 and height 100 give 420.
        orthoProjection.setOffset((int) ((-offsetX) + screenX), (int) ((offsetY + screenY) - ((float) orthoProjection.currentHeight)));
        cameraView.updateMatrix();
        orthoProjection = cameraView;
        Matrix4 matrix4;
        float f;
        if (leftEye) {
            matrix4 = orthoProjection.viewMatrix;
            f = -PerspectiveProjection.eyeSeparation;
        } else {
            matrix4 = orthoProjection.viewMatrix;
            f = PerspectiveProjection.eyeSeparation;
        }
        // Shifts the left eye by -0.69 eye separations and the right eye by +0.69. This happens
        // after updateMatrix, so each pass applies the shift to a freshly rebuilt view matrix
        // rather than accumulating it.
        matrix4.translate(f * 0.69f, 0, 0);
        texture.bind();
        OrthoProjection orthoProjection2 = cameraView;
        GlDrawHelper.drawQuad(orthoProjection2.scale, leftEye ? orthoProjection2.viewMatrix : orthoProjection2.viewMatrix, leftEye ? cameraView.getCanvasMatrix() : cameraView.getProjectionMatrix(), shaderProgram, true);
        return false;
    }
}
