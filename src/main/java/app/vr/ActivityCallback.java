/*
 * Holds the main activity as a gesture window input source and adds no behaviour of its own.
 */
package app.vr;

import app.overlay.window.GestureWindow;

import com.garsanix.vr_desktop.MainActivity;

public class ActivityCallback implements GestureWindow.InputSource {
    public final MainActivity activity;

    public ActivityCallback(MainActivity activity) {
        this.activity = activity;
    }


}
