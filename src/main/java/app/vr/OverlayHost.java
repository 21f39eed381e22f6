/*
 * Stores the main activity and a frame layout as a ToastPresenter host, and holds no other state.
 */
package app.vr;

import android.widget.FrameLayout;

import app.cursor.ToastPresenter;

import com.garsanix.vr_desktop.MainActivity;

public class OverlayHost implements ToastPresenter.ToastHost {
    public final MainActivity activity;
    public final FrameLayout layout;


    public OverlayHost(MainActivity activity, FrameLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }
}
