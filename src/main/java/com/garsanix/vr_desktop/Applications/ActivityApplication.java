/*
 * Framed-window application whose parameter class passes null parent, size and host to the base
 * parameters, which still attach the shared dark theme.
 */
package com.garsanix.vr_desktop.Applications;

public class ActivityApplication extends FramedWindowApplication {

    public static class ActivityParams extends FramedWindowParams {

        protected ActivityParams() {
            super(null,
                  null,
                  null
            );
        }

    }

    public ActivityApplication(
        ActivityParams params
    ) {
        throw null;
    }

}
