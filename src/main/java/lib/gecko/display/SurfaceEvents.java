package lib.gecko.display;

import android.view.Surface;

/**
 * Only holds the listener type for surface changes; it has no members of its own.
 */
public interface SurfaceEvents {

    /**
     * Told the surface and its size whenever the surface appears or changes.
     */
    interface SurfaceChangeListener {
        void onSurfaceChanged(Surface surface, int width, int height);
    }
}
