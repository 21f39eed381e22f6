package com.garsanix.vr_desktop.Input;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.vr.input.VrInputManager;

/**
 * Full-screen view on top of the layout: forwards touch and generic motion (hover, scroll,
 * buttons) to the input manager.
 */
public class PointerEventsHandlingView extends View {
    public VrInputManager inputManager;

    public PointerEventsHandlingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInputManager(VrInputManager inputManager) {
        this.inputManager = inputManager;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Throws when setInputManager has not been called. The input manager's answer decides
        // whether this view consumes the event.
        return inputManager.handleMotionEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return inputManager.handleMotionEvent(event);
    }
}
