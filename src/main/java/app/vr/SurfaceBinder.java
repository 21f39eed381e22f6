/*
 * Walks a view tree depth-first. For each AndroidViewWindow it wires the SurfaceTexture frame
 * callback to that window's onFrameAvailable and asks the window to redraw. attach recurses into
 * every child of a WindowContainer with the same scope, which must be a SessionScope because it is
 * cast on entry. A node that is both kinds is wired first and then descended.
 */
package app.vr;

import app.httpserver.ResourceRequestHandler;
import app.overlay.window.AndroidViewWindow;
import app.overlay.window.ViewNode;
import app.overlay.window.WindowContainer;

import com.garsanix.vr_desktop.MainActivity;

public class SurfaceBinder implements ResourceRequestHandler.DebugHost {
    public final MainActivity activity;

    public SurfaceBinder(MainActivity activity) {
        this.activity = activity;
    }

    public final void attach(ViewNode element, RendererScope scopeHandle) {
        SessionScope scopeHandle2 = (SessionScope) scopeHandle;
        if (element instanceof AndroidViewWindow) {
            AndroidViewWindow androidSurfaceNode = (AndroidViewWindow) element;
            androidSurfaceNode.surfaceTexture.setOnFrameAvailableListener(surface2 -> {
                androidSurfaceNode.onFrameAvailable(surface2);
            });
            androidSurfaceNode.requestRedraw();
        }
        if (element instanceof WindowContainer) {
            for (ViewNode child : ((WindowContainer) element).getChildren()) {
                attach(child, scopeHandle2);
            }
        }
    }

    /**
     * Being an inner class ties each scope to the binder that created it.
     */
    public abstract class RendererScope {
    }
}
