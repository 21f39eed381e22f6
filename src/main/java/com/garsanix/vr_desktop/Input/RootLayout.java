package com.garsanix.vr_desktop.Input;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.vr.input.VrInputManager;

/**
 * Root of the activity layout. VrOverlay adds the GL view and the page views into it at index 0;
 * touch and generic motion events that no child took are handed to the input manager here.
 */
public class RootLayout extends FrameLayout {
    public VrInputManager inputManager;

    public RootLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInputManager(VrInputManager inputManager) {
        this.inputManager = inputManager;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached only by events that no child consumed. A page view consumes all of its own, so
        // those never arrive here.
        return inputManager.handleMotionEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return inputManager.handleMotionEvent(event);
    }
}
