// Stand-in for the GeckoView engine, which is not served here: it draws nothing, it only keeps the
// clear colour it was given.
package org.mozilla.geckoview;

public final class CompositorController {
    private int clearColor = 0xffffffff;

    CompositorController() {
    }

    public void setClearColor(final int color) {
        clearColor = color;
    }

    public int getClearColor() {
        return clearColor;
    }
}
