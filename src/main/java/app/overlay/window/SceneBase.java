/*
 * Draws a render target as a textured quad through a perspective camera, one eye per pass, and
 * maps view angles to pixel positions on the scene. drawOverlay and drawUnderlay both size the
 * camera viewport from the texture if it is unset. They then delegate to drawPass with opposite
 * eye flags, gated by releaseEnabled and pressEnabled respectively. updateTouch writes yaw and
 * pitch into the camera and derives two pixel positions: screenX/screenY by projecting a rotated
 * forward vector, and worldX/worldY by linear scaling. setSize must run first so that width and
 * height are nonzero.
 */
package app.overlay.window;

import app.gecko.helpers.GlDrawHelper;
import app.cursor.Matrix4;
import app.cursor.Quad;
import app.cursor.ShaderProgram;
import app.cursor.VirtualCursor;
import app.render.projection.Angles;
import app.render.projection.CameraProjection;
import app.render.projection.PerspectiveProjection;
import app.render.projection.Vec3F;
import app.render.texture.RenderTarget;
import app.vr.VrOverlay;

public class SceneBase extends BaseNode implements InputHandler {
    public int width, height;
    public boolean pressEnabled = true, releaseEnabled = true;
    public RenderTarget texture;
    public float worldX, worldY, screenX, screenY;
    public Vec3F transform = new Vec3F();
    public PerspectiveProjection camera;
    public Angles rotation = new Angles();

    /**
     * When eye is true, this draws with the left-eye view and the canvas matrix; when false, with
     * the right-eye view and the projection matrix. updateView refreshes the eye matrices before
     * they are read. The result is always false.
     */
    public boolean drawPass(ShaderProgram program, boolean eye) {
        texture.bind();
        PerspectiveProjection cam = camera;
        Quad quad = cam.scale;
        Matrix4 view;
        if (eye) {
            camera.updateView();
            view = camera.leftEyeResult;
        } else {
            camera.updateView();
            view = camera.rightEyeResult;
        }
        GlDrawHelper.drawQuad(quad, view,
                eye ? camera.getCanvasMatrix() : camera.getProjectionMatrix(), program, true);
        return false;
    }

    /**
     * Maps pixel x linearly onto the yaw range, negated: x=0 gives +maxYaw, x=width/2 gives 0, and
     * x=width gives -maxYaw.
     */
    public float toWorldX(float x) {
        float f = (-PerspectiveProjection.maxYaw());
        return ((((x / ((float) width)) * 2.0f) - 1.0f) * f);
    }

    /**
     * Uses the same mapping for y, but scaled by maxPitch at the camera's current target yaw and
     * not negated, so y=0 gives -maxPitch.
     */
    public float toWorldY(float y) {
        float f = PerspectiveProjection.maxPitch(this.camera.targetYaw);
        return ((((y / ((float) this.height)) * 2.0f) - 1.0f) * f);
    }

    @Override
    public void onInit() {
        texture.reload();
    }

    @Override
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        camera.setScreenSize(width, height);
    }

    @Override
    public boolean drawOverlay(ShaderProgram program) {
        if (!isActive()) {
            return false;
        }
        updateCamera();
        if (releaseEnabled) {
            return drawPass(program, true);
        }
        return false;
    }

    @Override
    public boolean drawUnderlay(ShaderProgram program) {
        if (!isActive()) {
            return false;
        }
        updateCamera();
        if (pressEnabled) {
            return drawPass(program, false);
        }
        return false;
    }

    public void updateCamera() {
        // A viewWidth of 0 means the viewport is unset, so the texture is bound and its dimensions
        // become the viewport.
        if (camera.viewWidth == 0) {
            texture.bind();
            camera.setViewport(texture.getWidth(), texture.getHeight());
        }
    }

    public void updateTouch(float yaw, float pitch) {
        camera.targetYaw = yaw;
        camera.targetPitch = pitch;
        camera.updateView();
        // The angles are read back after updateView, so whatever values it leaves in the targets
        // are the ones projected below.
        float yaw2 = this.camera.targetYaw;
        float pitch2 = this.camera.targetPitch;
        // Rotate the forward vector by the view angles (degrees to radians)
        this.transform.set(0, 0, 1);
        this.transform.rotateX(pitch2 * 0.017453292f);
        this.transform.rotateY(0.017453292f * yaw2);
        // Scales the rotated vector onto the plane at viewDistance; when z is 0 the scale is
        // infinite.
        float v = PerspectiveProjection.viewDistance / this.transform.z;
        this.screenX = this.transform.x * v;
        this.screenY = this.transform.y * v;
        // The projected coordinates in -1..1 become 0..1 and then pixels, so a centred vector with
        // x=0 lands at width/2.
        this.screenX = (this.screenX + 1.0f) / 2.0f;
        this.screenY = (this.screenY + 1.0f) / 2.0f;
        this.screenX = ((float) this.width) * this.screenX;
        this.screenY = ((float) this.height) * this.screenY;
        // This inverts toWorldX/toWorldY: yaw equal to maxYaw gives -1, then 0, then pixel 0.
        this.worldX = -yaw2 / PerspectiveProjection.maxYaw();
        this.worldY = pitch2 / PerspectiveProjection.maxPitch(yaw2);
        this.worldX = (this.worldX + 1.0f) / 2.0f;
        this.worldY = (this.worldY + 1.0f) / 2.0f;
        this.worldX = ((float) this.width) * this.worldX;
        this.worldY = ((float) this.height) * this.worldY;
    }

    @Override
    public VirtualCursor.PointerType getPointerType() {
        return null;
    }

    public SceneBase(VrOverlay overlay, RenderTarget renderTarget) {
        texture = renderTarget;
        camera = new CameraProjection(overlay, 0.0f, 0.0f, 0, 0);
    }
}
