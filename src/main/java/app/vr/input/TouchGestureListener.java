/*
 * Cursor target for the touch gesture listener. Each scroll, press and release first switches to
 * the pointer cursor and then drives the virtual cursor through VrInputManager's static helpers,
 * always as the primary button. Scroll amounts are passed on unchanged, not negated as in the
 * mouse path.
 */
package app.vr.input;

import app.cursor.CursorTarget;

public class TouchGestureListener implements CursorTarget {
    public final VrInputManager manager;

    public TouchGestureListener(VrInputManager manager) {
        this.manager = manager;
    }

    @Override
    public void scroll(float x, float y) {
        manager.useCursor(true);
        VrInputManager.scrollBy(this.manager, x, y);
    }

    @Override
    public void press() {
        this.manager.useCursor(true);
        VrInputManager.pressButton(this.manager, true);
    }

    @Override
    public void release() {
        this.manager.useCursor(true);
        VrInputManager.releaseButton(this.manager, true);
    }
}
