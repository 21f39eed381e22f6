/*
 * Shows, hides and sends keys to the in-scene keyboard window. showKeyboard aims the keyboard with
 * transformSupplier and cancels any hide waiting on the renderer. requestHide posts hideKeyboard
 * to the renderer after a delay, but only when the given text matches lastText or is null. sendKey
 * passes key events to an input connection on the overlay's container view. isKeyboardShown and
 * hideKeyboard need keyboard to be set.
 */
package app.vr.input;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

import app.overlay.window.WindowContainer;
import app.render.projection.Angles;
import app.render.projection.SphericalCoordinates;
import app.vr.VrOverlay;

import com.garsanix.vr_desktop.Applications.KeyboardApplication;

public class KeyboardInputController {
    public KeyboardApplication keyboard;
    public boolean active = true;
    public BaseInputConnection inputConnection;
    public VrOverlay app;
    public View view;
    public boolean pendingHide;
    public String lastText = "";
    public WindowContainer keyboardState;
    public Angles transform = new Angles();
    /**
     * Gives the yaw and pitch that showKeyboard aims at; by default it returns the transform
     * field, so changing transform's angles moves where the keyboard next appears.
     */
    public MatrixSupplier transformSupplier = () -> transform;
    /**
     * When true, requestHide accepts text where either string is a prefix of the other, instead of
     * requiring equal strings.
     */
    public boolean prefixMatch;
    /**
     * Kept as one Runnable instance so that showKeyboard can remove the same task requestHide
     * posted.
     */
    public Runnable hideTask = this::hideKeyboard;

    public KeyboardInputController(VrOverlay app) {
        this.app = app;
        this.view = app.container;
    }

    /**
     * Reads the visibility flag of the window's child group, not the window.isVisible() check that
     * hideKeyboard uses.
     */
    public boolean isKeyboardShown() {
        return this.keyboard.window.childGroup.enabledVisible;
    }

    public void hideKeyboard() {
        // Only a visible keyboard is changed, so repeated hides do nothing; pending key timeouts
        // are cleared together with the hide.
        if (this.keyboard.window.isVisible()) {
            this.keyboard.window.setTouchEnabled(false);
            this.keyboard.window.setVisible(false);
            this.keyboard.clearKeyTimeouts();
        }
    }

    /**
     * Cancels a queued hide and shows the keyboard where transformSupplier aims it, with its touch
     * back on. Before the keyboard is built there is nothing to show.
     */
    public void showKeyboard() {
        if (this.keyboard == null) return;
        VrOverlay.renderer.remove(this.hideTask);
        SphericalCoordinates target = this.transformSupplier.get();
        this.keyboard.projection.setTarget(target.getYaw(), target.getPitch());
        this.keyboard.window.setVisible(true);
        this.keyboard.window.setTouchEnabled(true);
    }

    /**
     * Null text sets pendingHide and always queues the hide; otherwise the text must match
     * lastText. Example with prefixMatch on and lastText "abc": "ab" and "abcd" both queue the
     * hide, while "xy" returns without queuing. timeout is the delay handed to the renderer.
     */
    public void requestHide(String textInput, int timeout) {
        if (textInput == null) {
            pendingHide = true;
        } else {
            if (prefixMatch) {
                if (!this.lastText.startsWith(textInput) && !textInput.startsWith(this.lastText)) {
                    return;
                }
            } else if (!this.lastText.equals(textInput)) {
                return;
            }
        }
        VrOverlay.renderer.postDelayed(this.hideTask,"hideKeyboardTask", timeout);
    }

    public void sendKey(KeyEvent keyEvent) {
        // The connection is built on first use on the container view and reused for every later
        // key.
        if (this.inputConnection == null) {
            this.inputConnection = new BaseInputConnection(this.view, true);
        }
        this.inputConnection.sendKeyEvent(keyEvent);
    }

    public interface MatrixSupplier {
        SphericalCoordinates get();
    }
}
