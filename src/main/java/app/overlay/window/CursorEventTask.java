/*
 * Builds a text message of the form "CursorEvent,7,x,y" from the stored cursor coordinates and
 * sends it to the owner window's gecko view when run.
 */
package app.overlay.window;

import app.util.strings.StringConcat;

public class CursorEventTask implements Runnable {
    public float cursorX, cursorY;

    @Override
    public void run() {
        String sb = StringConcat.startBuilder("CursorEvent,7,")
                .append(cursorX)
                .append(",")
                .append(cursorY)
                .toString();
        owner.geckoView.sendEvent(sb);
    }

    public CursorEventTask(AndroidViewWindow owner) {
        this.owner = owner;
    }

    public final AndroidViewWindow owner;
}
