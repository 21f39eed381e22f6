/*
 * Links the virtual cursor to the VR scene. As the cursor's callback it reports the bounds, with
 * the app height as width and the eye width as height. When the cursor moves, it moves the cursor
 * node and offsets the camera rig. dispatchTouch sends generated MotionEvents to the scene through
 * one reused PendingTouchEvent, whose coordinates are the shared pointerPosition angles.
 */
package app.vr.input;

import android.view.MotionEvent;

import app.cursor.VirtualCursor;
import app.overlay.window.SceneBase;
import app.render.projection.Angles;

import com.garsanix.vr_desktop.MainActivity;

public class TouchEventDispatcher implements VirtualCursor.Callback {
    public final VrInputManager manager;
    public PendingTouchEvent.PendingTouchOwner pendingTouch;
    public Angles pointerPosition;
    public PendingTouchEvent pendingMotion;
    public int pressCount;

    public TouchEventDispatcher(VrInputManager manager) {
        this.manager = manager;
        this.pendingTouch = new PendingTouchEvent.PendingTouchOwner();
        this.pointerPosition = new Angles();
        // Built after pendingTouch and pointerPosition, because its constructor makes it
        // pendingTouch.current and binds it to pointerPosition; dispatchTouch then fills this same
        // object.
        this.pendingMotion = new PendingTouchEvent(this.pendingTouch, this.pointerPosition);
        this.pressCount = 0;
    }

    @Override
    public int getWidth() {
        return this.manager.app.height;
    }

    @Override
    public int getHeight() {
        return this.manager.app.getEyeWidth();
    }

    @Override
    public void moveCursorTo(float x, float y) {
        float worldX = ((SceneBase) this.manager.cursor).toWorldX(x);
        float worldY = ((SceneBase) this.manager.cursor).toWorldY(y);
        // A move that maps to an infinite world coordinate is ignored, so neither the node nor the
        // camera changes.
        if (!Float.isInfinite(worldX) && !Float.isInfinite(worldY)) {
            ((SceneBase) this.manager.cursor).updateTouch(worldX, worldY);
            MainActivity activity = ((MainActivity.DeviceBindingImpl) this.manager.deviceBinding).mainActivity;
            // The camera rig is shifted against the cursor by the activity's lookingAroundScale: a
            // scale of 0.1 and worldX 20 give offsetX -2.
            float offsetScale = -activity.mainController.lookingAroundScale;
            activity.cameraRig.offsetX = worldX * offsetScale;
            activity.cameraRig.offsetY = worldY * offsetScale;
            this.manager.app.view.requestRender();
        }
    }

    public final void dispatchTouch(MotionEvent motionEvent, boolean release) {
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // pressCount grows on each ACTION_DOWN and is never reset here; events that are not
            // releases use it as their pointer index, and releases use 0.
            this.pressCount++;
        }
        this.pointerPosition.yaw  = ((SceneBase) this.manager.cursor).toWorldX(x);
        this.pointerPosition.pitch = ((SceneBase) this.manager.cursor).toWorldY(y);
        this.pendingTouch.current.event = motionEvent;
        this.pendingTouch.current.release = release;
        this.pendingTouch.current.pointerIndex =release ? 0 : this.pressCount;
        this.manager.app.scene.onTouchEvent(this.pendingMotion);
        // The original x and y are written back after the scene has handled the event, so any
        // location change made during dispatch does not last.
        motionEvent.setLocation(x, y);
    }
}
