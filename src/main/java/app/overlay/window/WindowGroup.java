/*
 * Ordered container of ViewNodes that passes size, lifecycle and active state to each child and
 * routes touches to the topmost child that consumes them. Children later in the list are on top:
 * touch routing walks from the end, and insertChild appends there. The group remembers the focused
 * child, the innermost focused leaf in pendingChild, and a pointer that holds capture; when focus
 * moves, the old leaf receives the prebuilt inputEvent. Size is stored so that children added
 * later are sized to match.
 */
package app.overlay.window;

import android.view.MotionEvent;

import app.cursor.VirtualCursor;
import app.vr.VrOverlay;
import app.vr.input.PendingTouchEvent;
import app.render.projection.PlanarPoint;

import java.util.ArrayList;

public abstract class WindowGroup implements WindowContainer {
    public ArrayList<ViewNode> children = new ArrayList<>();
    public VrOverlay engine;
    public ChangeListener listener;
    public boolean enabledInput = true;
    public boolean enabledVisible = true;
    public boolean enabledTouch = true;
    public int width = 1;
    public int height = 1;
    public ViewNode focusedChild;
    public WindowContainer parent;
    public PendingTouchEvent inputEvent;
    /**
     * Pointer index that holds capture; 0 means no pointer holds it.
     */
    public int pointerId;
    /**
     * Innermost focused leaf, found by descending through focused children; getPointerType reads
     * it, so a touch must have been consumed first.
     */
    public ViewNode pendingChild;
    
    public WindowGroup(VrOverlay engine) {
        this.engine = engine;
        long millis = System.currentTimeMillis();
        MotionEvent.PointerProperties pointerProfile = new MotionEvent.PointerProperties();
        pointerProfile.id = 0;
        pointerProfile.toolType = 1;
        MotionEvent.PointerCoords pointerCoordinate = new MotionEvent.PointerCoords();
        // A one-pointer event built once; together with the (10000,10000) point below it forms
        // inputEvent, which onTouchEvent sends to a leaf that loses focus.
        MotionEvent motion = MotionEvent.obtain(millis, millis, 10, 1, new MotionEvent.PointerProperties[]{pointerProfile}, new MotionEvent.PointerCoords[]{pointerCoordinate}, 0, 0, 0.0F, 0.0F, 0, 0, 2, 0);
        PendingTouchEvent.PendingTouchOwner owner = new PendingTouchEvent.PendingTouchOwner();
        PlanarPoint coordinates = new PlanarPoint();
        coordinates.x = 10000.0F;
        coordinates.y = 10000.0F;
        this.inputEvent = new PendingTouchEvent(owner, coordinates);
        PendingTouchEvent input = owner.current;
        input.event = motion;
        input.release = true;
    }
    
    @Override
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        
        for(int i = 0, l = this.children.size(); i < l; ++i) {
            this.children.get(i).setSize(width, height);
        }
    }
    
    @Override
    public void setListener(final ChangeListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onInit() {
        for(int i = 0; i < this.children.size(); ++i) {
            this.children.get(i).onInit();
        }
    }
    
    @Override
    public void onDestroy() {
        // Children are destroyed last to first, then the list is cleared while holding the
        // engine's monitor, and only then is the listener told.
        for(int i = this.children.size() - 1; i > -1; --i) {
            this.children.get(i).onDestroy();
        }
        
        synchronized(this.engine) {
            this.children.clear();
        }
        
        if(this.listener != null) {
            this.listener.onChanged();
        }
    }
    
    @Override
    public void onResume() {
        for(int i = 0; i < this.children.size(); ++i) {
            this.children.get(i).onResume();
        }
    }
    
    @Override
    public boolean onTouchEvent(PendingTouchEvent input) {
        if(!this.enabledTouch) {
            return false;
        } else {
            int index = input.pointerIndex;
            // Another pointer holds capture, so a pointer 0 event moves no focus.
            boolean captured = index == 0 && this.pointerId != 0;
            // Example: with pointerId 3, an event for pointer 3 goes straight to focusedChild, and
            // an action of 1 drops the capture back to 0.
            if(index != 0 && index == this.pointerId) {
                if(input.event.getAction() == 1) {
                    this.pointerId = 0;
                }
                return this.focusedChild.onTouchEvent(input);
            } else {
                // Children are offered the event from last to first and the first one that
                // consumes it wins; earlier children never see it.
                int i = this.children.size() - 1;
                
                while(i > -1) {
                    ViewNode child = this.children.get(i);
                    if(child.onTouchEvent(input)) {
                        // When focus moves to another child, the old leaf gets inputEvent and
                        // pendingChild is cleared before the new leaf is found.
                        if(this.focusedChild != child && !captured) {
                            if(this.pendingChild != null) {
                                this.pendingChild.onTouchEvent(this.inputEvent);
                                this.pendingChild = null;
                            }
                        }
                        
                        if(captured) {
                            return true;
                        } else {
                            this.pointerId = index;
                            this.focusedChild = child;
                            
                            // descend to the innermost focused leaf
                            for(this.pendingChild = child; this.pendingChild instanceof WindowContainer; this.pendingChild = ((WindowContainer)this.pendingChild).getFocusedChild()) {
                                ;
                            }
                            
                            // The virtual cursor takes its next pointer type from the new leaf.
                            this.engine.inputManager.virtualCursor.pendingPointerType = this.pendingChild.getPointerType();
                            return true;
                        }
                    }
                    
                    --i;
                }
                
                // No child consumed the event, so the old leaf is notified and forgotten unless
                // another pointer holds capture.
                if(this.pendingChild != null && !captured) {
                    this.pendingChild.onTouchEvent(this.inputEvent);
                    this.pendingChild = null;
                }
                
                return false;
            }
        }
    }
    
    @Override
    public ViewNode getFocusedChild() {
        return this.focusedChild;
    }
    
    @Override
    public void setActive(boolean active) {
        // updateActive runs when the current combined state differs from the requested value; for
        // example, with input off and visible on, setVisible(true) compares false with true and
        // pushes false to every child.
        boolean state = this.isActive() != active;
        this.enabledInput = active;
        if(state) {
            this.updateActive();
        }
    }
    
    public boolean isActive() {
        return this.enabledInput && this.enabledVisible;
    }
    
    public void setVisible(boolean visible) {
        boolean state = this.isActive() != visible;
        this.enabledVisible = visible;
        if(state) {
            this.updateActive();
        }
    }
    
    public final void updateActive() {
        boolean active = this.isActive();
        
        for(int i = 0; i < this.children.size(); ++i) {
            this.children.get(i).setActive(active);
        }
    }
    
    @Override
    public void onPause() {
        for(int i = 0; i < this.children.size(); ++i) {
            this.children.get(i).onPause();
        }
    }
    
    @Override
    public void setParent(final WindowContainer parent) {
        this.parent = parent;
    }
    
    @Override
    public void addChild(ViewNode child) {
        this.insertChild(child, 0, true);
    }
    
    @Override
    public void removeChild(final ViewNode child) {
        // The parent link is cut at once, but the list removal runs later as an event queued on
        // engine.view, so the child stays in children until then; any exception from the removal
        // is swallowed.
        child.setParent(null);
        
        this.engine.view.queueEvent(new Runnable() {
            public void run() {
                try {
                    WindowGroup.this.children.remove(child);
                } catch(Exception ignore) {
                    
                }
            }
        });
    }
    
    @Override
    public WindowContainer getParent() {
        return this.parent;
    }
    
    @Override
    public ArrayList<ViewNode> getChildren() {
        return this.children;
    }
    
    @Override
    public VirtualCursor.PointerType getPointerType() {
        return this.pendingChild.getPointerType();
    }
    
    public final void insertChild(ViewNode child, int index, boolean append) {
        // With append true the index is ignored and the child goes last, on top of its siblings
        // for touch routing.
        if(append) {
            this.children.add(child);
        } else {
            this.children.add(index, child);
        }
        
        child.setParent(this);
        // Children inherit the group's stored size, which is 1x1 until setSize runs.
        child.setSize(this.width, this.height);
        this.engine.view.requestRender();
    }
}
