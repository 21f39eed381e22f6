/*
 * Presents a MyGeckoView as a textured quad in the overlay's GL scene. The constructor adds the
 * view to the overlay container and listens for the view's start-drawing messages, which switch
 * drawFrame from the loading animation to real frames. onInit takes the view's TextureView out of
 * the hierarchy so its SurfaceTexture can be attached to the GL context inside each drawFrame.
 * Each frame the renderer calls hitTest before drawUnderlay or drawOverlay, and invalidateState
 * moves from BEFORE_RECTS_SET (requestRedraw) to AFTER_RECTS_SET (hitTest) to NOT_INVALIDATING
 * (drawFrame). Size changes go through resizeSurface, throttled by resizeBudget and ResizeTask.
 */
package app.overlay.window;

import app.gecko.helpers.GlDrawHelper;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import app.cursor.ShaderProgram;
import app.cursor.VirtualCursor;
import app.render.projection.Coordinates;
import app.render.projection.OrthoProjection;
import app.render.projection.PlanarPoint;
import app.vr.DelayedTask;
import app.vr.LoadingScene;
import app.vr.RectTracker;
import app.vr.RegionUpdater;
import app.vr.VrOverlay;
import app.vr.input.PendingTouchEvent;

import com.garsanix.GeckoView.MyGeckoView;

/*
Window for drawing a MyGeckoView through its SurfaceTexture.
 */
public class AndroidViewWindow implements BufferableWindow {
    public MyGeckoView geckoView;
    public AndroidViewWindow.ResizeListener sizeListener;
    public SurfaceTexture surfaceTexture;
    public int textureId;
    public int surfaceWidth;
    public int surfaceHeight;
    public FrameLayout.LayoutParams layoutParams;
    /**
     * Counts calls to drawFrame that got past the early return.
     */
    public int frameCount;
    /**
     * Set to 12 by resizeSurface; while above zero, drawFrame attaches the texture without
     * latching a new image and requests another redraw.
     */
    public int framesToSkip;
    public int viewWidth;
    public int viewHeight;
    public OrthoProjection viewport;
    public RegionUpdater regionUpdater;
    public WindowContainer parent;
    public ViewNode.ChangeListener destroyListener;
    /**
     * Combined with active in isShown; setActive writes this flag, not active.
     */
    public boolean visible;
    public boolean inputEnabled;
    public boolean active = true;

    public enum InvalidateState {NOT_INVALIDATING, BEFORE_RECTS_SET, AFTER_RECTS_SET}
    /**
     * Starts at AFTER_RECTS_SET so the first drawFrame resets it to NOT_INVALIDATING instead of
     * rendering again.
     */
    public InvalidateState invalidateState = InvalidateState.AFTER_RECTS_SET;

    public boolean drawStarted;
    public boolean animationEnabled;
    /**
     * Guards onInit: set while a posted attach or detach of the TextureView is queued, so repeated
     * onInit calls queue only one task.
     */
    public boolean attachPending;
    public long lastFrameNanos;
    public VrOverlay overlay;
    public Object lock;
    public PlanarPoint tempPoint;
    public boolean hoverEnabled;
    public int lastPointerId;
    public DelayedTask hoverTask;
    public Runnable hoverRunnable;
    public ShaderProgram externalTextureShader;

    public AndroidViewWindow(VrOverlay overlay, MyGeckoView webView, OrthoProjection viewport) {
        this.drawStarted = false;
        this.visible = true;
        this.inputEnabled = true;
        this.lock = new Object();
        this.tempPoint = new PlanarPoint();
        this.pointerType = VirtualCursor.PointerType.FINGER;
        this.resizeBudget = 3;
        this.resizeTask = new AndroidViewWindow.ResizeTask();
        this.viewport = viewport;
        this.overlay = overlay;
        this.geckoView = webView;
        // The two messages are split by window kind: resizable windows start on "Start drawing
        // frame", others on "Start drawing content", both after 200 ms.
        MyGeckoView.MessageListener eventListener = s -> {
            if(s.equals("Start drawing frame")){
                if(this instanceof ResizableWindow)
                    scheduleStartDrawing(200);
            } else if(s.equals("Start drawing content")){
                if(!(this instanceof ResizableWindow))
                    scheduleStartDrawing(200);
            }
            return false;
        };
        webView.messageListeners.add(eventListener);
        this.surfaceWidth = viewport.currentWidth;
        this.surfaceHeight = viewport.currentHeight;
        this.layoutParams = new android.widget.FrameLayout.LayoutParams(this.surfaceWidth, this.surfaceHeight);
        webView.setLayoutParams(this.layoutParams);
        overlay.container.addView(webView, 0);
        // The region source reports the full viewport while a redraw is in progress and an empty
        // rect once drawFrame has reset invalidateState.
        this.regionUpdater = new RegionUpdater(new RegionUpdater.RegionSource() {
            public Rect rect = new Rect();

            @Override
            public Rect getBounds() {
                if(invalidateState != InvalidateState.NOT_INVALIDATING) {
                    this.rect.set(0, 0, viewport.currentWidth, viewport.currentHeight);
                } else {
                    this.rect.setEmpty();
                }
                return this.rect;
            }

            @Override
            public boolean isInvalidated() {
                return false;
            }

            @Override
            public boolean isAccumulating() {
                // Opaque windows accumulate; isOpaque always returns true in this class.
                return AndroidViewWindow.this.isOpaque();
            }
        }, viewport);
        // The loading animation is allowed only after one second, so it never shows if drawing
        // starts within that time.
        VrOverlay.renderer.postDelayed(() -> animationEnabled = true, "Enable loading animation", 1000L);
    }

    public void detachView() {
        this.overlay.container.removeView(this.geckoView);
        this.geckoView.getSession().close();
        // The texture outlives its TextureView (see onInit), so it and its Surface are released
        // with the window.
        if (this.surfaceTexture != null) this.surfaceTexture.release();
        if (this.geckoView.getSurface() != null) this.geckoView.getSurface().release();
    }

    @Override
    public void onInit() {
        this.regionUpdater.dirty = true;
        this.externalTextureShader = this.overlay.externalTextureShader;
        this.textureId = 0;
        TextureView textureView = this.geckoView.getTextureView();
        // No texture yet: the TextureView is put back under the view so the view can create its
        // SurfaceTexture, and drawFrame calls onInit again until one exists.
        if ((surfaceTexture = textureView.getSurfaceTexture()) == null) {
            synchronized (lock) {
                if (textureView.getParent() != null || attachPending) {
                    return;
                }
                this.geckoView.post(() -> {
                    synchronized (lock) {
                        if (attachPending) {
                            this.geckoView.addView(textureView);
                            attachPending = false;
                            requestRedraw();
                        }
                    }
                });
                // Set after posting but while lock is held; the posted task takes the same lock,
                // so it always sees this flag as true.
                this.attachPending = true;
            }
        } else {
            // A texture exists: the TextureView is removed from the view while the texture is
            // kept, and frame callbacks and the buffer size are then wired to this window.
            synchronized (lock) {
                if (textureView.getParent() == null || this.attachPending)
                    return;
                textureView.post(() -> {
                    synchronized (lock) {
                        if (this.attachPending) {
                            this.geckoView.removeView(textureView);
                            this.surfaceTexture.setOnFrameAvailableListener(new FrameAvailableListener(this));
                            this.updateBufferSize(this.surfaceWidth, this.surfaceHeight);
                            this.requestRedraw();
                            this.attachPending = false;
                        }
                    }
                });
                this.attachPending = true;
            }
        }
    }

    @Override
    public void setSize(int width, int height) {
        // The view size feeds the loading scene's uniforms and the viewport's screen size, not the
        // surface buffer size.
        this.viewWidth = width;
        this.viewHeight = height;
        this.viewport.screenWidth = width;
        this.viewport.screenHeight = height;
        this.viewport.updateMatrix();
    }

    @Override
    public Rect getBounds() {
        return this.regionUpdater.currentBounds;
    }

    public boolean isOpaque() {
        return true;
    }

    @Override
    public void setActive(boolean active) {
        // changed compares the requested flag with isShown before visible is updated, so the
        // view's visibility is posted only on a real change.
        boolean changed = this.isShown() != active;
        this.visible = active;
        if (changed) {
            VrOverlay.renderer.post(() -> this.geckoView.setVisibility(this.isShown() ? View.VISIBLE : View.INVISIBLE), "WebViewWindow updateVisibility");
        }

    }

    public boolean isShown() {
        return this.visible && this.active;
    }

    @Override
    public void onDestroy() {
        if (this.parent != null) {
            this.parent.removeChild(this);
        }
        // The view, its session and the texture are released on the renderer thread rather than in
        // the caller.
        VrOverlay.renderer.post(this::detachView, "AndroidViewWindow onDestroy");
        if (this.destroyListener != null) {
            this.destroyListener.onChanged();
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public boolean drawToBuffer() { return false; }

    public final boolean drawFrame(ShaderProgram shader) {
        InvalidateState state = InvalidateState.NOT_INVALIDATING;
        // Once real frames have started, one extra redraw is requested and the animation flag
        // cleared, so this branch runs once.
        if (this.drawStarted && animationEnabled) {
            this.requestRedraw();
            this.animationEnabled = false;
        }

        if (this.surfaceTexture == null) {
            this.onInit();
        }

        // Nothing is drawn until a texture exists, the window is shown and hitTest gave non-empty
        // bounds for this frame.
        if (this.surfaceTexture == null || !this.isShown() || this.regionUpdater.currentBounds.isEmpty()) {
            return false;
        }
        long now = System.nanoTime();
        long deltaMillis = (now - this.lastFrameNanos) / 1000000L;
        this.lastFrameNanos = now;
        // A mismatch between the layout size and the viewport size triggers a resize. The first
        // three new sizes resize at once; after that each new size replaces any queued ResizeTask,
        // which runs 312 ms later. For example, a fourth drag size of 800x600 is deferred, and
        // only the last size seen before the task runs is applied.
        if (this.layoutParams.width != this.viewport.currentWidth || this.layoutParams.height != this.viewport.currentHeight) {
            synchronized(this.resizeTask) {
                int newWidth = this.viewport.currentWidth;
                int newHeight = this.viewport.currentHeight;
                // lastWidth and lastHeight keep the same target size from being handled twice
                // while the layout still differs.
                if (newWidth != this.resizeTask.lastWidth || newHeight != this.resizeTask.lastHeight) {
                    this.resizeTask.lastWidth = newWidth;
                    this.resizeTask.lastHeight = newHeight;
                    if (this.resizeBudget > 0) {
                        --this.resizeBudget;
                        resizeSurface(this, newWidth, newHeight);
                    } else {
                        VrOverlay.renderer.remove(this.resizeTask);
                        VrOverlay.renderer.postDelayed(this.resizeTask, "Throttled resize", 312L);
                    }
                }
            }
        }

        if (!this.isOpaque()) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        ++this.frameCount;
        boolean resizable = this instanceof ResizableWindow;
        try {
            // The texture is attached to the GL context only for the length of this draw and
            // detached afterwards; exceptions from attach or update are ignored so the rest of the
            // frame still runs.
            this.surfaceTexture.attachToGLContext(this.textureId);
            if (this.framesToSkip > 0) {
                --this.framesToSkip;
                this.requestRedraw();
            } else {
                this.surfaceTexture.updateTexImage();
            }
        } catch (Exception ignored) {

        }

        if (this.drawStarted) {
            this.drawTexture(this.externalTextureShader, this.textureId);
        } else {
            if(animationEnabled && !resizable){
                LoadingScene loadingScene = this.overlay.loadingShader;
                // Rotation cycles through [0, 4) every four seconds; at 9.5 s of clock time it is
                // 1.5.
                float rotation = (float)System.nanoTime() / 1.0E9F % 4.0F;

                loadingScene.useWithUniforms(rotation, this.viewWidth, this.viewHeight);
                OrthoProjection vp = viewport;
                GlDrawHelper.drawQuad(vp.scale, vp.viewMatrix, vp.getProjectionMatrix(), loadingScene, false);
                loadingScene.disableAttributes();
            }
            this.requestRedraw();
            // A later draw call will try again.
        }
        try {
            this.surfaceTexture.detachFromGLContext();
        } catch (Exception ignored) {

        }
        // Switches back to the caller's program, because drawTexture uses externalTextureShader,
        // which was set in onInit.
        shader.use();
        // state is NOT_INVALIDATING. An AFTER_RECTS_SET state is reset to it, while a
        // BEFORE_RECTS_SET state, set by a redraw requested during this draw, stays and triggers
        // another render.
        if (this.invalidateState == InvalidateState.AFTER_RECTS_SET) {
            this.invalidateState = state;
        }

        if (this.invalidateState != state) {
            this.overlay.view.requestRender();
        }
        // Cleared so the next frame draws only if hitTest sets bounds again.
        this.regionUpdater.currentBounds.setEmpty();

        return false;
    }

    public void requestRedraw() {
        // BEFORE_RECTS_SET makes the region source report full bounds on the next hitTest.
        this.invalidateState = InvalidateState.BEFORE_RECTS_SET;
        this.overlay.view.requestRender();
    }


    @Override
    public boolean drawUnderlay(ShaderProgram shader) {
        return this.drawFrame(shader);
    }

    @Override
    public boolean drawOverlay(ShaderProgram shader) {
        return this.drawFrame(shader);
    }

    @Override
    public void onPause() {
    }

    @Override
    public boolean hitTest(RectTracker rayTracker) {
        boolean rc = this.regionUpdater.updateRegion(rayTracker);
        // Only a pending redraw is advanced; a NOT_INVALIDATING state is left as it is.
        if (this.invalidateState == InvalidateState.BEFORE_RECTS_SET) {
            this.invalidateState = InvalidateState.AFTER_RECTS_SET;
        }

        return rc;
    }

    @Override
    public boolean onTouchEvent(PendingTouchEvent event) {
        if (!this.inputEnabled) {
            return false;
        } else {
            // keepEnabled is false only for the same non-zero pointer as the last handled one, or
            // for a hover exit; those events are delivered even outside the viewport, so a pointer
            // keeps reaching the view after leaving it.
            boolean keepEnabled = event.pointerIndex == 0 || event.pointerIndex != this.lastPointerId;
            MotionEvent motionEvent = event.event;

            int action = motionEvent.getAction();
            if (action == MotionEvent.ACTION_HOVER_EXIT) {
                geckoView.setLastHoverEvent(motionEvent);
                keepEnabled = false;
            }

            boolean rc = true;
            Coordinates coords = event.state;
            if (!keepEnabled || this.viewport.contains(coords)) {
                if (action == MotionEvent.ACTION_DOWN) {
                    this.requestFocus();
                }

                // The overlay coordinates are projected into view pixels in tempPoint, which is
                // reused across events.
                this.viewport.project(coords, this.tempPoint);

                // Flip y into the view's coordinate space
                motionEvent.setLocation(this.tempPoint.x, this.viewport.currentHeight - this.tempPoint.y);
                if (action != MotionEvent.ACTION_HOVER_MOVE) {
                    this.requestRedraw();
                }

                if (this.hoverEnabled) {
                    // Cursor coordinates are in density- and zoom-independent units: x of 300 px
                    // with density 2 and scale 1.5 gives 100.
                    float scale = geckoView.getScale();
                    float cursorX = motionEvent.getX() / (MyGeckoView.getGlobalDisplayDensity() * scale);
                    float cursorY = motionEvent.getY() / (MyGeckoView.getGlobalDisplayDensity() * scale);
                    if (action == MotionEvent.ACTION_HOVER_MOVE) {
                        // Hover moves are sent with a delay
                        if (this.hoverTask == null) {
                            this.hoverRunnable = new CursorEventTask(this);
                            this.hoverTask = new DelayedTask(VrOverlay.renderer, this.hoverRunnable, "sendHoverMessageTask", 200);
                        }

                        // A single CursorEventTask is reused, and its coordinates are overwritten
                        // on each hover move, so when it runs it sends the latest stored position.
                        CursorEventTask runnable = (CursorEventTask) this.hoverRunnable;
                        runnable.cursorX = cursorX;
                        runnable.cursorY = cursorY;
                        this.hoverTask.schedule();
                    } else {
                        // A hover exit cancels any delayed hover move so it cannot arrive after
                        // the exit message.
                        if (action == MotionEvent.ACTION_HOVER_EXIT && this.hoverTask != null) {
                            this.hoverTask.cancel();
                        }
                        this.geckoView.sendEvent("CursorEvent," + action + "," + cursorX + "," + cursorY);
                    }
                } else {
                    // Release events go through the generic motion path, all others through the
                    // touch path; the result decides whether the pointer is recorded.
                    rc = event.release ? this.geckoView.dispatchGenericMotionEvent(motionEvent) : this.geckoView.dispatchTouchEvent(motionEvent);
                }

                // Recording the pointer makes its later events bypass the viewport bounds check.
                if (event.pointerIndex != 0 && rc) {
                    this.lastPointerId = event.pointerIndex;
                }

                if (action != MotionEvent.ACTION_HOVER_MOVE) {
                    this.requestRedraw();
                }

                return rc;
            } else {
                return false;
            }
        }
    }

    public void requestFocus() {
        // Focus is passed up the window tree before the redraw.
        TreeUtils.notifyAncestor(this);
        this.requestRedraw();
    }

    @Override
    public WindowContainer getParent() {
        return this.parent;
    }

    @Override
    public void setParent(WindowContainer parent) {
        this.parent = parent;
    }

    @Override
    public VirtualCursor.PointerType getPointerType() {
        return this.pointerType;
    }

    @Override
    public void setListener(ViewNode.ChangeListener listener) {
        this.destroyListener = listener;
    }

    public interface ResizeListener {
        void onSurfaceResized(int width, int height);
    }

    /**
     * The external OES texture is bound on unit 1 and the shader's sampler is pointed at that
     * unit.
     */
    public void drawTexture(ShaderProgram shader, int textureId) {
        shader.use();
        GLES20.glUniform1i(shader.textureLoc, 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);
        OrthoProjection vp = this.viewport;
        GlDrawHelper.drawQuad(vp.scale, vp.viewMatrix, vp.getProjectionMatrix(), shader, false);
        shader.disableAttributes();
    }

    public void updateBufferSize(final int width, final int height) {
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        // The buffer size is set here on the caller's thread, while the view is told of the change
        // on its own thread.
        this.surfaceTexture.setDefaultBufferSize(width, height);
        this.geckoView.post(() -> this.geckoView.surfaceChanged(this.geckoView.getSurface(), width, height));
    }

    /**
     * Runs a deferred resize with the viewport size current at run time, holding the same monitor
     * that drawFrame uses for its resize check.
     */
    public class ResizeTask implements Runnable {
        public int lastWidth;
        public int lastHeight;

        private ResizeTask() {
        }

        @Override
        public void run() {
            synchronized(this) {
                resizeSurface(AndroidViewWindow.this, AndroidViewWindow.this.viewport.currentWidth, AndroidViewWindow.this.viewport.currentHeight);
            }
        }
    }

    public int resizeBudget;
    public VirtualCursor.PointerType pointerType;
    public ResizeTask resizeTask;

    /**
     * A delay of 0 starts drawing at once on the caller's thread; otherwise the change is posted
     * to the renderer.
     */
    public void scheduleStartDrawing(int delay) {
        if (delay == 0) {
            this.drawStarted = true;
            this.requestRedraw();
        } else {
            VrOverlay.renderer.postDelayed(() -> {
                this.drawStarted = true;
                this.requestRedraw();
            }, "startDrawing", delay);
        }

    }

    public static void resizeSurface(AndroidViewWindow window, int width, int height) {
        // Nothing happens if the layout already has this size. Updating layoutParams here is what
        // makes drawFrame's size check stop firing.
        if (width != window.layoutParams.width || height != window.layoutParams.height) {
            // Skipping 12 frames keeps frames of the old buffer size from being latched right
            // after the resize.
            window.framesToSkip = 12;
            window.viewport.setViewport(width, height);
            window.surfaceWidth = width;
            window.surfaceHeight = height;
            window.surfaceTexture.setDefaultBufferSize(width, height);
            // View changes and the listener call are posted to the view's thread, while GL-side
            // state is changed directly.
            window.geckoView.post(() -> window.geckoView.surfaceChanged(window.geckoView.getSurface(), width, height));
            window.layoutParams.width = width;
            window.layoutParams.height = height;
            window.geckoView.post(() -> window.geckoView.setLayoutParams(window.layoutParams));
            window.requestRedraw();
            if (window.sizeListener != null) {
                window.geckoView.post(() -> window.sizeListener.onSurfaceResized(width, height));
            }
        }
    }

    public void onFrameAvailable(SurfaceTexture texture) {
        // A new frame from the texture only schedules a render; it is latched in drawFrame.
        this.requestRedraw();
    }
}
