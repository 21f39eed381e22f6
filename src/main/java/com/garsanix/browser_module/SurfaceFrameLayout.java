/*
 * Renders a FrameLayout's own drawing into a separate Surface instead of the window. draw locks a
 * canvas on the surface, using a hardware canvas when possible, optionally clears it, scales from
 * the view size to the canvas size, lets the layout draw its children into it, posts it and then
 * calls onSurfaceReady on the listener, which is cast to SurfaceRenderer. Without a surface set,
 * draw does nothing.
 */
package com.garsanix.browser_module;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.widget.FrameLayout;

import app.overlay.window.SurfaceRenderer;

import java.lang.reflect.Method;

public class SurfaceFrameLayout extends FrameLayout {
    public SurfaceFrameLayout.FrameListener listener;
    public boolean transparent;
    /**
     * Clears the anti-alias flag on every paint drawn through the surface canvas.
     */
    public PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, 0);
    public Method lockCanvasMethod;
    public Surface surface;
    /**
     * Turned off once the reflective lookup or call fails, so the software canvas is used from
     * then on.
     */
    public boolean useReflection = true;

    public SurfaceFrameLayout(Context context) {
        super(context);
        // Layouts skip drawing by default; this makes the system call draw, which does the surface
        // rendering.
        this.setWillNotDraw(false);
    }

    public SurfaceFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setWillNotDraw(false);
    }

    public SurfaceFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setWillNotDraw(false);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A listener is required here: with none set, a size change throws NullPointerException.
        SurfaceRenderer renderer = (SurfaceRenderer) this.listener;
        if (renderer == null) {
            throw new NullPointerException();
        }

    }

    public final Canvas lockCanvas() {
        Canvas canvas = null;
        int version = Build.VERSION.SDK_INT;
        // Below API 23, the hidden lockHardwareCanvas is looked up once by reflection. If it is
        // missing or its call throws, useReflection stops further lookups and the software
        // lockCanvas is used instead.
        if (version < 23) {
            if (this.lockCanvasMethod == null && this.useReflection) {
                try {
                    this.lockCanvasMethod = this.surface.getClass().getDeclaredMethod("lockHardwareCanvas");
                    this.lockCanvasMethod.setAccessible(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (this.lockCanvasMethod == null) {
                    this.useReflection = false;
                }
            }

            if (this.lockCanvasMethod != null) {
                try {
                    canvas = (Canvas)this.lockCanvasMethod.invoke(this.surface);
                } catch (Exception e) {
                    e.printStackTrace();
                    this.lockCanvasMethod = null;
                    this.useReflection = false;
                    canvas = this.surface.lockCanvas(null);
                }
            } else {
                canvas = this.surface.lockCanvas(null);
            }
        } else {
            canvas = this.surface.lockHardwareCanvas();
        }

        return canvas;
    }

    @Override
    public void draw(Canvas canvas) {
        if (this.surface != null) {
            // Drawing holds this object's monitor from lock to post.
            synchronized(this) {
                try {
                    Canvas c = this.lockCanvas();
                    if (this.transparent) {
                        // Clearing with mode CLEAR makes the canvas fully transparent before the
                        // children are drawn.
                        c.drawColor(0, PorterDuff.Mode.CLEAR);
                    }

                    // Maps view pixels onto the canvas: a 1920-wide canvas for a 960-wide view
                    // gives a scale of 2.0.
                    c.scale((float)c.getWidth() / (float)this.getWidth(), (float)c.getHeight() / (float)this.getHeight());
                    c.setDrawFilter(this.drawFilter);

                    try {
                        // A failure while drawing children is caught so the canvas is still
                        // unlocked and posted.
                        super.draw(c);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    this.surface.unlockCanvasAndPost(c);

                    // The listener is told only after the frame has been posted.
                    if (this.listener != null) {
                        try {
                            ((SurfaceRenderer) this.listener).onSurfaceReady();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

    }

    public void setListener(SurfaceFrameLayout.FrameListener listener) {
        this.listener = listener;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public interface FrameListener {
    }
}
