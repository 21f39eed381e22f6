/*
 * Offers a static bind step that pairs a window listener with a ComponentProvider.
 */
package app.browser.delegates;

import com.garsanix.vr_desktop.Applications.FramedWindowApplication;

public final class WindowBinder {

    public static void bind(FramedWindowApplication.WindowListener closeListener, ComponentProvider provider){
    }

}
