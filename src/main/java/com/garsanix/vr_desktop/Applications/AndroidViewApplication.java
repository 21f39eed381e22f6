/*
 * Framed-window application for an Android view. Its parameter class passes null parent, size and
 * host to the base parameters, and its constructor first builds an orthographic projection with
 * the arguments 0, 0, 1, 1.
 */
package com.garsanix.vr_desktop.Applications;

import app.render.projection.OrthoProjection;

public class AndroidViewApplication extends FramedWindowApplication {

    public static class ViewParams extends FramedWindowParams {

        protected ViewParams() {
            super(null,
                  null,
                  null
            );
        }

    }

    public AndroidViewApplication(
        ViewParams params
    ) {
        OrthoProjection orthoProjector = new OrthoProjection(0, 0, 1, 1);
        throw null;
    }

}
