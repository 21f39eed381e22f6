/*
 * Top-level group that drives the per-frame passes over its children. drawToBuffer lets every
 * BufferableWindow child render into its buffer and then hit-test the group's tracker, releasing
 * the tracker owner before each child. The draw passes ask the engine to draw an eye again
 * whenever a child returns true. It reports no bounds and never signals a change to a parent.
 */
package app.overlay.window;

import android.graphics.Rect;

import app.cursor.ShaderProgram;
import app.vr.RectTracker;
import app.vr.VrOverlay;

import java.util.ArrayList;

public class RootWindowGroup extends WindowGroup implements ViewNode, BufferableWindow {
    public RectTracker.TrackerOwner trackerOwner = new RectTracker.TrackerOwner();
    public RectTracker tracker;

    public RootWindowGroup(VrOverlay activity) {
        super(activity);
        this.tracker = new RectTracker(this.trackerOwner);
    }

    @Override
    public boolean hitTest(RectTracker tracker) {
        return false;
    }

    @Override
    public boolean drawToBuffer() {
        ArrayList<ViewNode> children = this.children;
        int size = children.size();

        for(int i = 0; i < size; ++i) {
            ViewNode child = children.get(i);
            if(child instanceof BufferableWindow) {
                BufferableWindow childWindow = (BufferableWindow)child;
                this.trackerOwner.releaseAll();
                childWindow.drawToBuffer();
                // Here each child renders before its hit test, the reverse of the order
                // FrameBufferedWindow uses for its own children.
                childWindow.hitTest(this.tracker);
            }
        }

        return false;
    }

    @Override
    public Rect getBounds() {
        return null;
    }

    @Override
    public boolean drawOverlay(ShaderProgram shader) {
        return this.drawChildren(shader, true);
    }

    @Override
    public boolean drawUnderlay(ShaderProgram shader) {
        this.drawChildren(shader, false);
        return false;
    }

    public final boolean drawChildren(ShaderProgram shader, boolean overlay) {
        ArrayList<ViewNode> children = this.children;
        int n = children.size();
        if(overlay) {
            for(int i = 0; i < n; ++i) {
                // A child returning true makes the overlay pass call drawEye(false, false) and the
                // underlay pass call drawEye(true, false).
                if(children.get(i).drawOverlay(shader)) {
                    this.engine.drawEye(false, false);
                }
            }
        } else {
            for(int i = 0; i < n; ++i) {
                if(children.get(i).drawUnderlay(shader)) {
                    this.engine.drawEye(true, false);
                }
            }
        }

        return false;
    }
}
