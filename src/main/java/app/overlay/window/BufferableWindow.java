/*
 * ViewNode that renders offscreen, joins tracker hit tests and reports its screen bounds.
 */
package app.overlay.window;

import android.graphics.Rect;

import app.vr.RectTracker;

public interface BufferableWindow extends ViewNode {
    boolean hitTest(RectTracker input);

    boolean drawToBuffer();

    Rect getBounds();
}
