/*
 * Supplies a view node and a perspective projection to callers such as WindowBinder.bind.
 */
package app.browser.delegates;

import app.render.projection.PerspectiveProjection;
import app.overlay.window.ViewNode;

public interface ComponentProvider {

    ViewNode getController();
    PerspectiveProjection getConfig();

}
