// Stand-in for the GeckoView engine, which is not served here: it hands no event to a page, it only
// keeps a copy of each touch and pointer event it was handed, in order.
package org.mozilla.geckoview;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class PanZoomController {
    public final List<MotionEvent> events = new ArrayList<>();

    PanZoomController() {
    }

    public void onTouchEvent(final MotionEvent event) {
        events.add(MotionEvent.obtain(event));
    }

    public void onMotionEvent(final MotionEvent event) {
        events.add(MotionEvent.obtain(event));
    }
}
