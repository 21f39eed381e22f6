/*
 * Changeable holder for one touch on its way to the scene: the MotionEvent, its release flag, its
 * pointer index and the coordinates used for it. Building one makes it the owner's current event,
 * and TouchEventDispatcher fills it through that owner before each dispatch.
 */
package app.vr.input;

import android.view.MotionEvent;

import app.render.projection.Coordinates;

public class PendingTouchEvent {
    public MotionEvent event;
    public boolean release;
    public int pointerIndex;
    public Coordinates state;

    public PendingTouchEvent(PendingTouchOwner pendingTouchOwner, Coordinates transformedState) {
        pendingTouchOwner.current = this;
        this.state = transformedState;
    }

    public static class PendingTouchOwner {
        public PendingTouchEvent current;
    }
}
