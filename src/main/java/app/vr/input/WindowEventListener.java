/*
 * Window listener tied to the keyboard controller. canClose marks a hide as pending on the
 * controller and returns false. onClosed passes the window state to WindowBinder together with
 * this listener.
 */
package app.vr.input;

import app.browser.delegates.ComponentProvider;
import app.browser.delegates.WindowBinder;

import com.garsanix.vr_desktop.Applications.FramedWindowApplication;

public class WindowEventListener implements FramedWindowApplication.WindowListener {
    public final KeyboardInputController manager;

    public WindowEventListener(KeyboardInputController manager) {
        this.manager = manager;
    }

    @Override
    public void onClosed(ComponentProvider windowState) {
        WindowBinder.bind(this, windowState);
    }

    @Override
    public boolean canClose(ComponentProvider windowState) {
        // Only the flag is set here; the hide itself is left to whatever reads pendingHide.
        this.manager.pendingHide = true;
        // Returning false lets the window close itself; the keyboard window hides (hideOnClose).
        return false;
    }
}
