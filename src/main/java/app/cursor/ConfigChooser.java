/*
 * Picks an EGL config for a GLSurfaceView by counting the matches for fixed attribute lists built
 * from depthBits and samples. While samples is positive, each pass tries one sample count, and
 * then a second sampling attribute list if the first finds nothing, lowering the count until a
 * match appears. If none does, the sampling attributes are dropped and samples is cleared. The
 * configs are then fetched with the list that produced the count, and the first one is returned,
 * or the first whose red size is 5 unless preferFirst is set.
 */
package app.cursor;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
    public int depthBits;
    public boolean preferFirst;
    /**
     * Requested sample count. chooseConfig sets it to 0 when no sampled config matches, so later
     * calls skip the second list and the final fallback.
     */
    public int samples;
    /**
     * One-slot output array reused for both the match count and each attribute query, so its value
     * is only meaningful right after the call that wrote it.
     */
    public int[] valueBuf;

    public ConfigChooser(boolean preferFirst, int depth, int samp) {
        this.preferFirst = preferFirst;
        this.depthBits = depth;
        this.samples = samp;
        this.valueBuf = new int[1];
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] attribList;
        int confCount = 0;
        int samp = this.samples;
        // Example with samples = 4: passes try 4, 3 and 2, stopping at the first with a match.
        // samp is lowered before the while test, so 1 is never tried, and with samples of 0 or 1
        // the body runs once.
        do {
            attribList = new int[]{12324, 5, 12323, 6, 12322, 5, 12325, this.depthBits, 12352, 4, 12338, this.samples > 0 ? 1 : 0, 12337, samp, 12344};
            // A null config array with size 0 makes eglChooseConfig only report the number of
            // matches in valueBuf[0].
            egl.eglChooseConfig(display, attribList, null, 0, this.valueBuf);
            confCount = this.valueBuf[0];
            if (confCount <= 0 && this.samples > 0) {
                // Retry with NVIDIA coverage sampling
                attribList = new int[]{12324, 5, 12323, 6, 12322, 5, 12325, this.depthBits, 12352, 4, 12512, 1, 12513, samp, 12344};
                egl.eglChooseConfig(display, attribList, null, 0, this.valueBuf);
                confCount = this.valueBuf[0];
            }
            samp--;
            if (confCount > 0) {
                break;
            }
        } while (samp > 1);
        // attribList is reassigned here, so the fetch below uses this list rather than the last
        // sampled one.
        if (confCount <= 0 && this.samples > 0) {
            this.samples = 0;
            attribList = new int[]{12324, 5, 12323, 6, 12322, 5, 12325, this.depthBits, 12352, 4, 12344};
            egl.eglChooseConfig(display, attribList, null, 0, this.valueBuf);
            confCount = this.valueBuf[0];
        }
        if (confCount <= 0) {
            throw new IllegalArgumentException("No suitable EGL config found.");
        }
        // The array is sized from the count of the same attribList, so the second eglChooseConfig
        // fills every slot.
        EGLConfig[] configs = new EGLConfig[confCount];
        if (egl.eglChooseConfig(display, attribList, configs, confCount, this.valueBuf)) {
            if (this.preferFirst) {
                return configs[0];
            }
            int found = -1;
            int redSize;
            for (int i = 0; i < confCount; i++) {
                // A failed attribute query counts as red size 0, so that config is passed over.
                redSize = egl.eglGetConfigAttrib(display, configs[i], 12324, this.valueBuf) ? this.valueBuf[0] : 0;
                if (redSize == 5) {
                    found = i;
                    break;
                }
            }
            // No config has red size 5, so the first match is used.
            if (found == -1) {
                return configs[0];
            }
            return configs[found];
        }
        throw new IllegalArgumentException("Actual configurations retreival using eglChooseConfig failed");
    }
}
