/*
 * Turns mouse input from TouchInput into actions on the shared VrInputManager. Presses and
 * releases go to the manager's static button helpers, and a scroll switches to the pointer cursor
 * and moves the virtual cursor by the negated amounts. moveCursor maps a screen position onto the
 * cursor scene node. It stores the screen coordinates, converts them to view angles and then to
 * world coordinates, and passes those to the virtual cursor.
 */
package app.vr.input;

import android.os.Build;

import app.cursor.TouchInput;
import app.cursor.VirtualCursor;
import app.overlay.window.SceneBase;
import app.render.projection.PerspectiveProjection;
import app.render.projection.Vec3F;

public class MouseInputHandler implements TouchInput.Listener {
    public final VrInputManager manager;

    @Override
    public void onPress(TouchInput.Pointer pointer) {
        VrInputManager.pressButton(manager, pointer == TouchInput.Pointer.PRIMARY);
    }

    @Override
    public void onRelease(TouchInput.Pointer pointer) {
        VrInputManager.releaseButton(manager, pointer == TouchInput.Pointer.PRIMARY);
    }

    @Override
    public void scroll(float x, float y) {
        manager.useCursor(true);
        VrInputManager.scrollBy(this.manager, -x, -y);
    }

    @Override
    public void moveCursor(float x, float y, boolean smooth) {
        // -1 keeps the current coordinate of the cursor
        float cursorX = x == -1 ? ((SceneBase) this.manager.cursor).screenX : x;
        float cursorY = y == -1 ? ((SceneBase) this.manager.cursor).screenY : y;
        // The callback is the TouchEventDispatcher, whose getHeight returns the eye width and
        // getWidth the app height, so here height bounds X and width bounds Y.
        int height = this.manager.virtualCursor.callback.getHeight();
        int width = this.manager.virtualCursor.callback.getWidth();
        // Y is flipped against the app height: with width 1080, a cursorY of 80 gives screenY
        // 1000.
        float screenY = width - cursorY;
        // Smoothing scales the offset from the centre by 1.25 and clamps to [0, size-1]. Example:
        // height 1000, cursorX 900 gives 500 + 1.25*400 = 1000, which is clamped to 999.
        if (smooth) {
            float mouseScale = 1.25f;
            float centerX = height * 0.5f;
            float centerY = width * 0.5f;
            cursorX = centerX + (mouseScale * (cursorX - centerX));
            screenY = centerY + (mouseScale * (screenY - centerY));
            if (cursorX < 0.0f) {
                cursorX = 0.0f;
            }
            if (screenY < 0.0f) {
                screenY = 0.0f;
            }
            if (cursorX >= height) {
                cursorX = height - 1;
            }
            if (screenY >= width) {
                screenY = width - 1;
            }
        }
        // Below API 24 the system cursor is used, and in stereo the point is assigned to the eye
        // whose half it falls in. After smoothing, cursorX is at most height-1, so right can only
        // be true for unsmoothed input.
        if (Build.VERSION.SDK_INT < 24) {
            this.manager.useCursor(false);
            boolean right = cursorX >= height;
            VrInputManager vrInputManager = this.manager;
            if (vrInputManager.app.stereo) {
                if (right) {
                    cursorX -= height;
                    ((SceneBase) vrInputManager.cursor).pressEnabled = true;
                    ((SceneBase) vrInputManager.cursor).releaseEnabled = false;
                } else {
                    ((SceneBase) vrInputManager.cursor).pressEnabled = false;
                    ((SceneBase) vrInputManager.cursor).releaseEnabled = true;
                }
                // Shifts toward the eye's center by half the IPD, plus a 0.5% nudge of
                // the eye width.
                float offset = manager.app.ipd * height * 0.5f;
                // Example: ipd 0.06 and eye width 1000 give an offset of 30 and a nudge of 5, so a
                // left-eye X of 400 becomes 425.
                cursorX += right ? -offset : offset;
                float precision = height * 0.005f;
                cursorX += right ? precision : -precision;
            } else {
                ((SceneBase) vrInputManager.cursor).pressEnabled = false;
                ((SceneBase) vrInputManager.cursor).releaseEnabled = false;
            }
        }
        SceneBase inputHandler = (SceneBase) this.manager.cursor;
        // An axis given as -1 is restored from the cursor's stored screen position, which drops
        // any smoothing or eye adjustment on that axis.
        if (x == -1) {
            cursorX = inputHandler.screenX;
        }
        if (y == -1) {
            screenY = inputHandler.screenY;
        }
        inputHandler.screenX = cursorX;
        inputHandler.screenY = screenY;
        // Screen position becomes normalized coordinates in [-1, 1] using the cursor node's own
        // size. Example: X 750 on width 1000 gives 0.5. writeAngles then turns the vector into yaw
        // and pitch.
        float f = (cursorX * 2.0f) / inputHandler.width;
        Vec3F vec3F = inputHandler.transform;
        vec3F.x = f - 1.0f;
        vec3F.y = ((screenY * 2.0f) / inputHandler.height) - 1.0f;
        vec3F.z = PerspectiveProjection.viewDistance;
        vec3F.writeAngles(inputHandler.rotation);
        // Yaw and pitch are re-centred, divided by the projection's maximum yaw and pitch, mapped
        // from [-1, 1] to [0, 1] and scaled by the node size. Example: yaw 180 gives yaw1 0, so
        // worldX is half the width.
        float yaw1 = inputHandler.rotation.yaw - 180.0f;
        float pitch1 = -inputHandler.rotation.pitch + 90.0f;
        inputHandler.worldX = -yaw1 / PerspectiveProjection.maxYaw();
        inputHandler.worldY = pitch1 / PerspectiveProjection.maxPitch(yaw1);
        inputHandler.worldX = (inputHandler.worldX + 1.0f) / 2.0f;
        inputHandler.worldY = (inputHandler.worldY + 1.0f) / 2.0f;
        inputHandler.worldX *= inputHandler.width;
        inputHandler.worldY *= inputHandler.height;
        VirtualCursor virtualCursor = this.manager.virtualCursor;
        // The last flags tell the virtual cursor which axes were given a real value rather than
        // -1.
        virtualCursor.reset(inputHandler.worldX, inputHandler.worldY, x != -1.0f, y != -1.0f, false);
    }

    public MouseInputHandler(VrInputManager manager) {
        this.manager = manager;
    }
}
