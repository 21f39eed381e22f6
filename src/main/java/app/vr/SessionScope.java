/*
 * A concrete RendererScope bound to the given SurfaceBinder as its enclosing instance.
 */
package app.vr;

public class SessionScope extends SurfaceBinder.RendererScope {
    public SessionScope(SurfaceBinder binder) {
        binder.super();
    }
}
