package com.garsanix.GeckoView;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

import app.gecko.helpers.GlDrawHelper;
import app.gecko.session.TextureSurfaceHost;
import app.gecko.session.TrackingGeckoSession;
import app.vr.VrOverlay;

import com.garsanix.vr_desktop.Applications.SettingsApplication;
import com.garsanix.vr_desktop.MainActivity;

import org.json.JSONObject;
import org.mozilla.geckoview.GeckoDisplay;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A page view: one GeckoSession drawn into a TextureView's surface, talking to its page through the
 * messaging extension's port.
 */
public class MyGeckoView extends FrameLayout {
    // One runtime for every view
    public static GeckoRuntime runtime;
    /**
     * Shared by every view. initialize seeds it, and a stored scale of 0 falls back to the
     * display's own density.
     */
    public static float globalDisplayDensity;

    // The view and the field that take text input; the VR keyboard types into them.
    public static MyGeckoView activeView;
    /**
     * These statics belong to the last view that created an input connection; a newer connection
     * replaces them.
     */
    public static Editable editable;
    public static int selectionStart, selectionEnd;

    public interface MessageListener {
        /**
         * Returns true when the message is handled, so later listeners don't get it.
         */
        boolean onMessage(String message);
    }

    /**
     * Walked in insertion order; the first listener that returns true stops the walk.
     */
    public final ArrayList<MessageListener> messageListeners = new ArrayList<>();
    public final TrackingGeckoSession session;
    public final GeckoDisplay display;
    public final TextureSurfaceHost surfaceHost;
    // The port of the page now shown; null until the page has sent its first message.
    public WebExtension.Port port;
    public MotionEvent lastHoverEvent;
    public float scale = 1;

    public final WebExtension.PortDelegate portDelegate = new WebExtension.PortDelegate() {
        @Override
        public void onPortMessage(Object message, WebExtension.Port port) {
            // Every message refreshes the port, so a page that reconnects is reached on its newest
            // port.
            MyGeckoView.this.port = port;
            // String.valueOf turns a null message into the text "null" instead of throwing.
            postMessage(String.valueOf(message));
        }

        @Override
        public void onDisconnect(WebExtension.Port port) {
            // Clears only when the closing port is the current one, so a late disconnect of an
            // older port keeps the newer one.
            if (MyGeckoView.this.port == port) {
                MyGeckoView.this.port = null;
            }
        }
    };

    public MyGeckoView(Context context) {
        super(context);
        session = new TrackingGeckoSession();
        // The one display of this session; surfaceChanged feeds it every new surface.
        display = session.acquireDisplay();
        surfaceHost = new TextureSurfaceHost(context);
        surfaceHost.listener = this::surfaceChanged;
        // A page view takes focus as GeckoView does, so keys reach it (the keyboard turns this off
        // for its own view).
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Waits on the renderer until the messaging extension is registered.
        GlDrawHelper.setMessageDelegateWhenReady(session, portDelegate, VrOverlay.renderer);
    }

    /**
     * Seeds the density from the stored scale (the display's own density when none is stored), then
     * installs the messaging extension; its registration is what lets the launcher start.
     */
    public static void initialize(Activity activity) {
        float storedScale = SettingsApplication.getScale();
        // Example: with no stored scale (0) on a screen of density 2.0, the density becomes 2.0.
        setGlobalDisplayDensity(storedScale != 0 ? storedScale : activity.getResources().getDisplayMetrics().density);
        GeckoRuntime geckoRuntime = getRuntime(activity);
        geckoRuntime.getWebExtensionController().list()
                .then(list -> GlDrawHelper.installMessagingExtension(geckoRuntime, list))
                .accept(GlDrawHelper::onExtensionRegistered);
    }

    public static float getGlobalDisplayDensity() {
        return globalDisplayDensity;
    }

    public static void setGlobalDisplayDensity(float density) {
        globalDisplayDensity = density;
    }

    public static MyGeckoView createView(VrOverlay overlay) {
        return new MyGeckoView(overlay.activity);
    }

    public static GeckoRuntime getRuntime(Context context) {
        // Created on the first call only. Later calls return the same runtime and ignore the
        // context they pass.
        if (runtime == null) {
            runtime = GeckoRuntime.create(context);
        }
        return runtime;
    }

    public GeckoSession getSession() {
        return session;
    }

    /**
     * Hands a message to this view's listeners in order, as if the page had sent it. A copy is
     * walked, so listeners can remove themselves while being called.
     */
    public void postMessage(String message) {
        for (MessageListener listener : new ArrayList<>(messageListeners)) {
            if (listener.onMessage(message)) {
                break;
            }
        }
    }

    /**
     * Runs the script in the page. Before the page has connected there is no page to run it in.
     */
    public void evaluateJs(String script) {
        if (port != null) {
            // The page receives {"script": script}. Before any port exists the script is dropped,
            // with no error and no queueing.
            port.postMessage(new JSONObject(Collections.singletonMap("script", script)));
        }
    }

    /**
     * Hands an event string to the page's own handlers.
     */
    public void sendEvent(String event) {
        if (port != null) {
            // The page receives {"event": event}. Like scripts, events sent before the page
            // connects are dropped.
            port.postMessage(new JSONObject(Collections.singletonMap("event", event)));
        }
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public TextureView getTextureView() {
        return surfaceHost.textureView;
    }

    public Surface getSurface() {
        return surfaceHost.surface;
    }

    public void surfaceChanged(Surface surface, int width, int height) {
        // The host reports a size before any surface exists; there is nothing to draw into yet.
        if (surface != null) {
            display.surfaceChanged(surface, width, height);
        }
    }

    /**
     * The view takes every touch and pointer event on it and hands it to the page, as GeckoView's
     * view does.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        session.getPanZoomController().onTouchEvent(event);
        // Returning true consumes the event, so it never reaches RootLayout's handler.
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        session.getPanZoomController().onMotionEvent(event);
        return true;
    }

    public void setLastHoverEvent(MotionEvent event) {
        lastHoverEvent = event;
    }

    public MotionEvent getLastHoverEvent() {
        return lastHoverEvent;
    }

    /**
     * The view whose page asks for text input becomes the one the VR keyboard types into, and the
     * keyboard is shown; the selection fields follow the field's own selection as text goes in.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // With the full-editor flag the connection keeps its own Editable, which the VR keyboard
        // then edits.
        BaseInputConnection connection = new BaseInputConnection(this, true);
        // Set before the keyboard is shown, so the keyboard finds this view and field already in
        // place.
        activeView = this;
        editable = connection.getEditable();
        selectionStart = Selection.getSelectionStart(editable);
        selectionEnd = Selection.getSelectionEnd(editable);
        // Inclusive at both ends, so text typed at either end, or into an empty field, stays
        // inside the span and keeps the watcher attached.
        editable.setSpan(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                selectionStart = Selection.getSelectionStart(s);
                selectionEnd = Selection.getSelectionEnd(s);
            }
        }, 0, editable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ((MainActivity) getContext()).mainController.keyboardInput.showKeyboard();
        return connection;
    }
}
