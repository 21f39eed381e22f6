/*
 * Supplies target angles to the keyboard input controller. get follows the keyboard camera's
 * target yaw and pitch until a reset is requested, or until camera plus scene offset passes the
 * projection's yaw or pitch limit. In either of those cases it re-centres on the cursor scene's
 * camera. needsReset starts true, so the first call always re-centres.
 */
package app.vr;

import app.overlay.window.SceneBase;
import app.render.projection.Angles;
import app.render.projection.PerspectiveProjection;
import app.render.projection.SphericalCoordinates;
import app.vr.input.KeyboardInputController;

import com.garsanix.vr_desktop.MainActivity;

public class PoseProvider implements KeyboardInputController.MatrixSupplier {
    public final KeyboardInputController sceneController;
    public boolean needsReset;
    public Angles target;
    public final MainActivity activity;

    public PoseProvider(MainActivity activity, KeyboardInputController sceneController) {
        this.activity = activity;
        this.sceneController = sceneController;
        this.needsReset = true;
        this.target = new Angles();
    }

    @Override
    public SphericalCoordinates get() {
        float maxYaw = PerspectiveProjection.maxYaw();
        float maxPitch = PerspectiveProjection.maxPitch(maxYaw);
        PerspectiveProjection keyboardCamera = sceneController.keyboard.projection;
        float cameraYaw = keyboardCamera.targetYaw;
        float cameraPitch = keyboardCamera.targetPitch;
        // Offset plus camera angle is tested by magnitude, so drifting past either limit in either
        // direction triggers a re-centre.
        if (this.needsReset ||
                Math.abs(activity.sceneGraph.offsetX + cameraYaw) > maxYaw ||
                Math.abs(activity.sceneGraph.offsetY + cameraPitch) > maxPitch
        ) {
            // The cast requires the input handler's cursor to be a SceneBase.
            PerspectiveProjection scenePerspective = ((SceneBase) activity.inputHandler.cursor).camera;
            this.target.yaw = (scenePerspective.targetYaw + (-activity.sceneGraph.offsetX));
            // Example: maxPitch 40, cursor pitch 0 and offsetY 0 give a pitch of -26, which places
            // the target below centre.
            this.target.pitch = (scenePerspective.targetPitch + (-maxPitch * 0.65f)) + (-activity.sceneGraph.offsetY);
            this.needsReset = false;
        } else {
            this.target.yaw = cameraYaw;
            this.target.pitch = cameraPitch;
        }
        // The same Angles object is overwritten on every call, so callers should not hold it
        // across calls.
        return this.target;
    }
}
