/*
 * Works out each frame which region of a projection needs redrawing and records it in a
 * RectTracker. updateRegion starts from the full projection bounds and compares them with the
 * source's bounds. When they differ, an accumulating source clips the full bounds to the union of
 * the tracked rects and then adds the source bounds. An empty source bound keeps the full bounds
 * only if they overlap a tracked rect. A result that changed since the last call is stored with
 * setRect and reported as true.
 */
package app.vr;

import android.graphics.Rect;

import app.cursor.ObjectPool;
import app.render.projection.OrthoProjection;
import app.render.projection.Projection;

public class RegionUpdater {
    public Rect currentBounds = new Rect();
    public Rect lastBounds = new Rect();
    public boolean dirty;
    public Projection layout;
    public Rect previousBounds = new Rect();
    public RegionSource source;

    public interface RegionSource {
        Rect getBounds();

        boolean isAccumulating();

        boolean isInvalidated();
    }

    public RegionUpdater(RegionSource source, Projection layout) {
        this.source = source;
        this.layout = layout;
    }


    public boolean updateRegion(RectTracker tracker) {
        this.previousBounds.set(this.currentBounds);
        // For an OrthoProjection the full bounds are moved by the viewport origin, so they are in
        // the same space as the offset source bounds.
        this.currentBounds.set(0, 0, this.layout.getWidth(), this.layout.getHeight());
        if (this.layout instanceof OrthoProjection) {
            OrthoProjection p = (OrthoProjection) this.layout;
            this.currentBounds.offset(p.viewportX, p.viewportY);
        }
        // While dirty, the source is not read: lastBounds keeps its old value, currentBounds is
        // reset to the full size, and the flag clears after one call.
        if (this.dirty) {
            this.currentBounds.set(0, 0, this.layout.getWidth(), this.layout.getHeight());
            this.dirty = false;
        } else {
            this.lastBounds.set(this.source.getBounds());
        }
        if (this.layout instanceof OrthoProjection) {
            OrthoProjection p = (OrthoProjection) this.layout;
            this.lastBounds.offset(p.viewportX, p.viewportY);
        }
        if (!this.currentBounds.equals(this.lastBounds)) {
            if (this.source.isAccumulating()) {
                Rect rect = this.currentBounds;
                Rect createRect = tracker.tempRect;
                ObjectPool<RectTracker.TrackedRect> rects = tracker.rectPool;
                int max = rects.inUse;

                // With no tracked rects the scratch rect is empty, so the intersect below fails,
                // currentBounds becomes empty, and the union leaves just the source bounds.
                if (max == 0) {
                    createRect.setEmpty();
                } else {
                    max--;
                    ObjectPool<RectTracker.TrackedRect>.PoolEntry p = rects.nextInUse();
                    RectTracker.TrackedRect r = p.item;
                    createRect.set(r.rect);

                    for (int i = max; i > 0; i--) {
                        p = rects.nextInUse();
                        r = p.item;
                        createRect.union(r.rect);
                    }
                }

                // Example: full 0,0,100,100 and tracked rects 10,10,30,30 and 50,50,60,60 give
                // 10,10,60,60; a union with source 0,0,20,20 then gives 0,0,60,60. Rect.intersect
                // leaves the rect unchanged on no overlap, hence the explicit setEmpty.
                if (!rect.intersect(tracker.tempRect)) {
                    rect.setEmpty();
                }

                this.currentBounds.union(this.lastBounds);
            } else if (this.lastBounds.isEmpty()) {
                // Full bounds with no source region survive only if they touch a region already
                // tracked.
                if (!tracker.intersects(this.currentBounds)) {
                    this.currentBounds.setEmpty();
                }
            }
        }
        if (!this.previousBounds.equals(this.currentBounds)) {
            // The tracker now holds a reference to currentBounds itself, which is what lets remove
            // find it by identity later.
            tracker.setRect(this.currentBounds);
            return true;
        } else if (this.source.isInvalidated()) {
            return false;
        } else {
            tracker.remove(this.currentBounds);
            return false;
        }
    }
}
