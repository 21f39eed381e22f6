// Stand-in for the GeckoView engine, which is not served here: it draws nothing into the surface, it
// only keeps the surface and size it was handed.
package org.mozilla.geckoview;

import android.view.Surface;

public class GeckoDisplay {
    public Surface surface;
    public int width;
    public int height;

    GeckoDisplay() {
    }

    public void surfaceChanged(final Surface surface, final int width, final int height) {
        this.surface = surface;
        this.width = width;
        this.height = height;
    }
}
