/*
 * Keeps a pooled set of non-empty Rects and answers overlap queries against them. setRect stores
 * the caller's Rect reference, not a copy. intersects tests against each in-use entry, remove
 * recycles the entry holding that same object, and TrackerOwner.releaseAll recycles every entry.
 * Each walk reads inUse first and then calls nextInUse that many times.
 */
package app.vr;

import android.graphics.Rect;

import app.cursor.ObjectPool;

public class RectTracker {
    public ObjectPool<TrackedRect> rectPool = new ObjectPool<>(() -> new TrackedRect());
    /**
     * Scratch rect that RegionUpdater fills with the union of the tracked rects.
     */
    public Rect tempRect = new Rect();

    public static class TrackerOwner {
        public RectTracker owner;

        public void releaseAll() {
            RectTracker tracker = this.owner;
            int RangeEnd = tracker.rectPool.inUse;

            for (int i = 0; i < RangeEnd; i++) {
                ObjectPool<TrackedRect>.PoolEntry p = tracker.rectPool.nextInUse();
                p.recycle();
            }

        }
    }

    public class TrackedRect {
        public Rect rect;
    }

    /**
     * Links the owner back to this tracker so releaseAll can reach the pool.
     */
    public RectTracker(RectTracker.TrackerOwner owner) {
        owner.owner = this;
    }

    public void setRect(Rect rect) {
        // Null and empty rects are skipped, so they never match in intersects.
        if (rect != null && !rect.isEmpty()) {
            RectTracker.TrackedRect r = rectPool.acquire().item;
            r.rect = rect;
        }
    }

    public boolean intersects(Rect rect) {

        int RangeEnd = rectPool.inUse;

        for (int i = 0; i < RangeEnd; i++) {
            RectTracker.TrackedRect r = rectPool.nextInUse().item;
            if (Rect.intersects(rect, r.rect)) {
                return true;
            }
        }


        return false;
    }

    public void remove(Rect rect) {

        int RangeEnd = rectPool.inUse;

        for (int i = 0; i < RangeEnd; i++) {
            ObjectPool<TrackedRect>.PoolEntry p = rectPool.nextInUse();
            RectTracker.TrackedRect r = p.item;
            // Matching is by identity, not equals, so only the exact object passed to setRect is
            // removed.
            if (rect == r.rect) {
                p.recycle();
                return;
            }
        }
    }
}
