/*
 * Static entry points for adding and removing overlay callbacks; neither keeps any state.
 */
package app.vr;

public final class OverlayListeners {
    public static void addListener(VrOverlay.OverlayCallback listener) {
    }

    public static void removeListener(VrOverlay.OverlayCallback listener) {
    }
}
