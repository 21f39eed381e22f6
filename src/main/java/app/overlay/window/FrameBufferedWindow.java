/*
 * Composites BufferableWindow children into one offscreen frame buffer and draws that buffer as a
 * quad for each eye. drawToBuffer must run first: it resizes the buffer to the projection, repeats
 * child hit tests on the shared tracker, has each child render its own buffer, and draws every
 * child into this buffer while rebuilding bounds. The eye draws show the cached buffer only after
 * that pass has cleared dirty. Touches are projected into the buffer's plane and passed to the
 * inner WindowGroup, which holds children, focus and visibility.
 */
package app.overlay.window;

import android.graphics.Rect;
import android.opengl.GLES20;

import app.cursor.ShaderProgram;
import app.cursor.VirtualCursor;
import app.vr.RectTracker;
import app.vr.RegionUpdater;
import app.vr.VrOverlay;
import app.vr.input.PendingTouchEvent;
import app.render.projection.Coordinates;
import app.render.projection.OrthoProjection;
import app.render.projection.PerspectiveProjection;
import app.render.projection.PlanarPoint;
import app.render.projection.Projection;
import app.render.texture.FrameBuffer;
import app.gecko.helpers.GlDrawHelper;

import java.util.ArrayList;

public class FrameBufferedWindow implements BufferableWindow, WindowContainer {
    public Projection projection;
    public FrameBuffer frameBuffer;
    public Rect bounds = new Rect();
    public Rect clipBounds = new Rect();
    public ShaderProgram shader;
    public PlanarPoint motionBounds = new PlanarPoint();
    /**
     * While true, the next drawToBuffer clears the buffer and drawEye draws nothing; drawToBuffer
     * sets it false at the end of its pass.
     */
    public boolean dirty = true;
    public WindowGroup childGroup;
    public RegionUpdater regionUpdater;
    public RectTracker.TrackerOwner trackerOwner = new RectTracker.TrackerOwner();
    public RectTracker tracker;
    public WindowContainer parent;
    public ChangeListener listener;
    /**
     * When set, drawEye draws even when the region bounds are empty and never sets the scissor
     * rectangle.
     */
    public boolean ignoreClip;
    /**
     * Nonzero pointer id whose last event a child consumed; events from it skip the projection
     * containment test.
     */
    public int lastPointerId;

    public FrameBufferedWindow(VrOverlay engine, Projection source, ShaderProgram shader) {
        this.tracker = new RectTracker(this.trackerOwner);
        this.projection = source;
        // The source must be a PerspectiveProjection or this cast throws; its view size only sets
        // the initial buffer size, since drawToBuffer later resizes the buffer to the projection.
        PerspectiveProjection perspective = (PerspectiveProjection)source;
        this.frameBuffer = new FrameBuffer(perspective.viewWidth, perspective.viewHeight);
        this.shader = shader;
        // The inner group never draws itself in the overlay or underlay passes; its children are
        // drawn only by drawToBuffer.
        this.childGroup = new WindowGroup(engine) {
            @Override
            public boolean drawOverlay(ShaderProgram shaderProgram) {
                return false;
            }

            @Override
            public boolean drawUnderlay(ShaderProgram shaderProgram) {
                return false;
            }
        };
        this.childGroup.parent = this;
        this.regionUpdater = new RegionUpdater(new RegionUpdater.RegionSource() {
            @Override
            public Rect getBounds() {
                return FrameBufferedWindow.this.bounds;
            }

            @Override
            public boolean isInvalidated() {
                return false;
            }

            @Override
            public boolean isAccumulating() {
                return true;
            }
        }, source);
        this.regionUpdater.dirty = true;
    }

    @Override
    public void onInit() {
        this.frameBuffer.createFramebuffer(false);
        this.dirty = true;
        this.regionUpdater.dirty = true;
        this.childGroup.onInit();
    }

    @Override
    public boolean hitTest(RectTracker tracker) {
        return this.regionUpdater.updateRegion(tracker);
    }

    @Override
    public boolean drawToBuffer() {
        boolean redraw = false;
        if(this.shader == null) {
            return false;
        } else {
            int w = this.projection.getWidth();
            int h = this.projection.getHeight();
            FrameBuffer buffer = this.frameBuffer;
            int i;
            // Example: a 512x512 buffer under a 640x480 projection is resized to 640x480, the clip
            // rectangle becomes (0,0,640,480), children get the new size and the next clear
            // redraws everything.
            if(buffer.width != w || buffer.height != h) {
                this.frameBuffer.setSize(w, h);
                this.clipBounds.set(0, 0, w, h);
                this.childGroup.setSize(w, h);
                this.dirty = true;
                redraw = true;
            }

            ArrayList<ViewNode> children = this.childGroup.children;
            i = children.size();
            // The tracker owner is released before the hit tests, and the tracker's rectangle is
            // reset to the clip bounds only in a pass that resized the buffer.
            this.trackerOwner.releaseAll();
            if(redraw) {
                this.tracker.setRect(this.clipBounds);
            }

            // a child reporting a change restarts the scan from the top
            for(i = i - 1; i > -1; --i) {
                // The scan ends only after a full pass from last child to first in which no child
                // reports a change.
                if(((BufferableWindow)children.get(i)).hitTest(this.tracker)) {
                    i = children.size();
                }
            }

            boolean drawn = false;

            // Each child renders into its own buffer before any child is drawn into this one, so
            // the later underlay draws use content from this pass.
            for(i = 0; i < children.size(); ++i) {
                ((BufferableWindow)children.get(i)).drawToBuffer();
            }

            this.bounds.setEmpty();
            this.bindFrameBuffer();
            if(this.dirty) {
                GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
                // The buffer is cleared only when dirty, so unchanged areas keep their old pixels.
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }

            for(i = 0; i < children.size(); ++i) {
                // A child that returned true may have changed GL state, so this buffer, its
                // viewport, the disabled scissor test and the shader are bound again before the
                // next child draws.
                if(drawn) {
                    this.bindFrameBuffer();
                }

                BufferableWindow child = (BufferableWindow)children.get(i);
                this.bounds.union(child.getBounds());
                // Children are drawn from first to last, so later children end up on top;
                // WindowGroup routes touches the other way, last child first.
                drawn = child.drawUnderlay(this.shader);
            }

            this.shader.disableAttributes();
            this.dirty = false;
            return true;
        }
    }

    public final void bindFrameBuffer() {
        FrameBuffer buffer = this.frameBuffer;
        if(buffer.framebufferId == 0) {
            buffer.createFramebuffer(false);
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, buffer.framebufferId);
        GLES20.glViewport(0, 0, this.projection.getWidth(), this.projection.getHeight());
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        this.shader.use();
    }

    @Override
    public boolean drawOverlay(ShaderProgram shader) {
        return this.drawEye(shader, true);
    }

    @Override
    public boolean drawUnderlay(ShaderProgram shader) {
        return this.drawEye(shader, false);
    }

    public final boolean drawEye(ShaderProgram shader, boolean leftEye) {
        if(!this.childGroup.isActive()) {
            return false;
        } else if(this.dirty) {
            return false;
        } else {
            // These bounds are emptied after every draw, so unless ignoreClip is set this window
            // draws again only once they are filled anew.
            Rect glBounds = this.regionUpdater.currentBounds;
            if(!this.ignoreClip && glBounds.isEmpty()) {
                return false;
            } else {
                boolean drawn = false;
                // Only ortho projections are scissored; true tells the caller scissoring is still on.
                if(!this.ignoreClip && this.projection instanceof OrthoProjection) {
                    GLES20.glScissor(glBounds.left, glBounds.top, glBounds.width(), glBounds.height());
                    drawn = true;
                }

                this.frameBuffer.bind();
                // The overlay pass draws with the view and canvas matrices, the underlay pass with
                // the model-view and projection matrices.
                if(leftEye) {
                    GlDrawHelper.drawQuad(this.projection.getScale(), this.projection.getViewMatrix(), this.projection.getCanvasMatrix(), shader, true);
                } else {
                    GlDrawHelper.drawQuad(this.projection.getScale(), this.projection.getModelViewMatrix(), this.projection.getProjectionMatrix(), shader, true);
                }

                glBounds.setEmpty();
                return drawn;
            }
        }
    }

    @Override
    public void onResume() {
        this.childGroup.onResume();
    }

    @Override
    public void addChild(ViewNode view) {
        if(!(view instanceof BufferableWindow)) {
            // drawToBuffer casts every child to BufferableWindow, so other node types are rejected here.
            throw new RuntimeException("FrameBufferedWindow can only have BufferableWindow(s) as children");
        } else {
            // With append true the index is ignored and the child goes to the end of the list, on
            // top of its siblings.
            this.childGroup.insertChild(view, 0, true);
        }
    }

    @Override
    public void removeChild(ViewNode child) {
        this.childGroup.removeChild(child);
    }

    @Override
    public void setSize(int width, int height) {
        // Children get the projection's derived size, not the raw arguments; the frame buffer
        // itself follows on the next drawToBuffer.
        this.projection.setScreenSize(width, height);
        int w = this.projection.getWidth();
        int h = this.projection.getHeight();
        this.childGroup.setSize(w, h);
    }

    @Override
    public void setActive(boolean active) {
        this.childGroup.setActive(active);
    }

    @Override
    public VirtualCursor.PointerType getPointerType() {
        return this.childGroup.focusedChild.getPointerType();
    }

    @Override
    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public Rect getBounds() {
        return this.regionUpdater.currentBounds;
    }

    @Override
    public void onPause() {
        this.childGroup.onPause();
    }

    @Override
    public void onDestroy() {
        this.childGroup.onDestroy();
        if(this.listener != null) {
            this.listener.onChanged();
        }

    }

    @Override
    public void setParent(WindowContainer parent) {
        this.parent = parent;
    }

    @Override
    public WindowContainer getParent() {
        return this.parent;
    }

    @Override
    public boolean onTouchEvent(PendingTouchEvent input) {
        boolean consumed = false;
        int pointerId = input.pointerIndex;
        // Pointer 0 always counts as new; a nonzero pointer is new unless it matches the last
        // pointer a child consumed, so a drag keeps reaching children after leaving the
        // projection.
        boolean newPointer = pointerId == 0 || pointerId != this.lastPointerId;
        Coordinates coordinates = input.state;
        if(!newPointer || this.projection.contains(coordinates)) {
            this.projection.project(coordinates, this.motionBounds);
            input.state = this.motionBounds;
            consumed = this.childGroup.onTouchEvent(input);
            // Example: pointer 3 consumed inside the window sets lastPointerId to 3, and its later
            // events are projected and forwarded even when they fall outside.
            if(pointerId != 0 && consumed) {
                this.lastPointerId = pointerId;
            }

            // The caller's coordinates are restored so outer containers and siblings see the
            // original event.
            input.state = coordinates;
        }

        return consumed;
    }

    @Override
    public ViewNode getFocusedChild() {
        return this.childGroup.focusedChild;
    }

    public boolean isVisible() {
        return this.childGroup.enabledVisible;
    }

    public void setTouchEnabled(boolean enabled) {
        this.childGroup.enabledTouch = enabled;
    }

    @Override
    public ArrayList<ViewNode> getChildren() {
        return this.childGroup.children;
    }

    public void setVisible(boolean visible) {
        this.childGroup.setVisible(visible);
    }
}
