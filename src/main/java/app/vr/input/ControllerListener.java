/*
 * Key delegate for the key handler; it only keeps the input manager it was built with.
 */
package app.vr.input;

import app.cursor.KeyHandler;

public class ControllerListener implements KeyHandler.KeyDelegate {
    public final VrInputManager manager;

    public ControllerListener(VrInputManager manager) {
        this.manager = manager;
    }
}
