/*
 * Central input hub of the VR overlay. The constructor registers it on the overlay and builds the
 * virtual cursor, mouse input, touch gesture listener, WiFi and Bluetooth remotes, the key handler
 * and, on API 21 and later, a media session for media buttons. Each helper keeps a reference back
 * to it and uses its static button and scroll helpers. handleMotionEvent receives raw
 * MotionEvents: mouse events are decoded and queued on TouchInput, and other events go to the
 * touch gesture listener. useCursor switches between the pointer-image cursor and a copy of the
 * system arrow cursor, building each on first use.
 */
package app.vr.input;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import app.cursor.BluetoothConnection;
import app.cursor.FrameScheduler;
import app.cursor.KeyHandler;
import app.cursor.SocketConnection;
import app.cursor.TouchCursorListener;
import app.cursor.TouchInput;
import app.cursor.VirtualCursor;
import app.overlay.window.InputHandler;
import app.overlay.window.OffsetLayer;
import app.overlay.window.SceneBase;
import app.overlay.window.SceneViewBinding;
import app.render.projection.Angles;
import app.render.projection.PlanarPoint;
import app.render.texture.AssetTexture;
import app.render.texture.BitmapTexture;
import app.vr.VrOverlay;

import com.garsanix.vr_desktop.Applications.SettingsApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class VrInputManager {
    public VrOverlay app;
    /**
     * The active cursor node, either pointerCursor or systemCursor; it is set only by useCursor,
     * and its users cast it to SceneBase.
     */
    public InputHandler cursor;
    /**
     * Copied into the pointer cursor's press and release flags each time that cursor becomes
     * active.
     */
    public boolean showCursor;
    public VirtualCursor virtualCursor;
    public TouchInput mouseInput;
    public TouchCursorListener pointerTouchListener;
    public Angles position;
    public KeyHandler keyHandler;
    public BluetoothConnection bluetoothRemote;
    public MediaSession mediaSession;
    public PlanarPoint tracker;
    public TouchInput.Listener mouseHandler;
    public InputHandler pointerCursor;
    public InputHandler systemCursor;
    public OffsetLayer sceneGraph;
    public DeviceBinding deviceBinding;
    public OffsetLayer cameraRig;
    public SocketConnection wifiRemote;

    public VrInputManager(VrOverlay app, OffsetLayer sceneGraph, OffsetLayer cameraRig, DeviceBinding deviceBinding) {
        this.showCursor = true;
        this.position = new Angles();
        this.tracker = new PlanarPoint();
        this.app = app;
        this.sceneGraph = sceneGraph;
        this.cameraRig = cameraRig;
        this.deviceBinding = deviceBinding;
        app.inputManager = this;
        FrameScheduler handler = VrOverlay.renderer;

        // The virtual cursor gets a TouchEventDispatcher as callback, and the static button
        // helpers and MouseInputHandler depend on that type.
        this.virtualCursor = new VirtualCursor(handler, new TouchEventDispatcher(this));
        this.virtualCursor.enabled = true;
        TouchInput.Listener listener = new MouseInputHandler(this);
        this.mouseHandler = listener;
        this.mouseInput = new TouchInput(this.app.activity, VrOverlay.renderer, listener);
        // Below API 24 the system cursor is built first and the pointer cursor is then made
        // active, so both nodes exist; on newer systems only the pointer cursor is built here.
        if (Build.VERSION.SDK_INT < 24) {
            useCursor(false);
        }
        useCursor(true);
        this.pointerTouchListener = new TouchCursorListener(VrOverlay.renderer, new TouchGestureListener(this));
        WifiRemoteHandler wifiRemoteHandler = new WifiRemoteHandler(this);
        // The WiFi remote listens on the port from the settings; both remotes share the renderer's
        // scheduler with the other helpers.
        int port = SettingsApplication.getRemoteCursorPort();
        this.wifiRemote = new SocketConnection(VrOverlay.renderer, wifiRemoteHandler, port);
        this.bluetoothRemote = new BluetoothConnection(this.app.activity, VrOverlay.renderer, new BluetoothRemoteHandler(this));
        // Each remote is asked to connect once and marked active, so these calls are skipped when
        // the connection already reports itself active.
        if (!this.wifiRemote.active) {
            this.wifiRemote.requestConnect();
            this.wifiRemote.active = true;
        }
        if (!this.bluetoothRemote.active) {
            this.bluetoothRemote.requestConnect();
            this.bluetoothRemote.active = true;
        }
        // Built after the virtual cursor, which it is handed; MediaButtonCallback reaches this
        // handler through the manager.
        this.keyHandler = new KeyHandler(this.virtualCursor, VrOverlay.renderer, new ControllerListener(this));
        if (Build.VERSION.SDK_INT >= 21) {
            // The media session exists only so that headset and remote media buttons reach
            // keyHandler. It is set to the playing state so that it receives those buttons.
            this.mediaSession = new MediaSession(this.app.activity, "sdf");
            this.mediaSession.setCallback(new MediaButtonCallback(this));
            this.mediaSession.setFlags(1);
            this.mediaSession.setPlaybackState(new PlaybackState.Builder().setActions(512L).setState(3, 0L, 0.0f, 0L).build());
            this.mediaSession.setActive(true);
        }
    }

    /**
     * A primary release uses the virtual cursor's own up event. Any other button produces a
     * mouse-tool up event that reuses spareEvent's down time, so it expects spareEvent to hold an
     * earlier press. That event is positioned and sent through the dispatcher as a non-release.
     */
    public static void releaseButton(VrInputManager manager, boolean primary) {
        VirtualCursor virtualCursor = manager.virtualCursor;
        if (primary) {
            virtualCursor.sendUp();
        } else {
            virtualCursor.pointerProperties.toolType = 3;
            virtualCursor.tempEvent = MotionEvent.obtain(virtualCursor.spareEvent.getDownTime(), System.nanoTime() / 1000000, 1, 1, virtualCursor.pointerPropertiesArray, virtualCursor.pointerCoordsArray, 0, 2, 0.0f, 0.0f, 0, 0, 0, 0);
            virtualCursor.applyPosition(virtualCursor.tempEvent);
            ((TouchEventDispatcher) virtualCursor.callback).dispatchTouch(virtualCursor.tempEvent, false);
        }
    }

    /**
     * Both mouse scrolls (already negated) and touch-gesture scrolls end up here.
     */
    public static void scrollBy(VrInputManager manager, float x, float y) {
        manager.virtualCursor.moveBy(x, y, true, false);
    }

    /**
     * A primary press uses the virtual cursor's own down event. Any other button produces a
     * mouse-tool down event stamped with the current time. It is kept in spareEvent so that the
     * matching release can share its down time.
     */
    public static void pressButton(VrInputManager manager, boolean primary) {
        VirtualCursor virtualCursor = manager.virtualCursor;
        if (primary) {
            virtualCursor.sendDown();
            return;
        }
        virtualCursor.pointerProperties.toolType = 3;
        virtualCursor.spareEvent = MotionEvent.obtain(System.nanoTime() / 1000000, System.nanoTime() / 1000000, 0, 1, virtualCursor.pointerPropertiesArray, virtualCursor.pointerCoordsArray, 0, 2, 0.0f, 0.0f, 0, 0, 0, 0);
        virtualCursor.applyPosition(virtualCursor.spareEvent);
        ((TouchEventDispatcher) virtualCursor.callback).dispatchTouch(virtualCursor.spareEvent, false);
    }

    public boolean handleMotionEvent(MotionEvent event) {
        TouchInput input = this.mouseInput;
        TouchInput.Pointer secondary = TouchInput.Pointer.SECONDARY;
        TouchInput.Pointer primary = TouchInput.Pointer.PRIMARY;
        boolean handled;
        // Events that are not from a mouse skip all decoding and go to the touch gesture listener
        // below.
        if (!TouchInput.isMouseEvent(event)) {
            handled = false;
        } else {
            long uptimeMillis = SystemClock.uptimeMillis();
            // Each mouse event records its device, and the first one marks a mouse as connected.
            input.deviceId = event.getDeviceId();
            if (!TouchInput.mouseConnected) {
                TouchInput.mouseConnected = true;
            }
            int action = event.getAction();
            // Move events are not handled at once; they are queued on TouchInput stamped 15 ms
            // ahead of the current uptime.
            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_HOVER_MOVE) {
                // While the back button acts as the secondary button, its bit in the button state
                // drives secondaryDown.
                if (input.backAsSecondary) {
                    input.secondaryDown = input.setPressed(input.secondaryDown, (event.getButtonState() & MotionEvent.BUTTON_BACK) > 0, false);
                }
                TouchInput.InputEvent motion;
                // A relative-mouse source reports deltas directly, so they are only multiplied by
                // the input scale.
                if ((event.getSource() & InputDevice.SOURCE_MOUSE_RELATIVE) == InputDevice.SOURCE_MOUSE_RELATIVE) {
                    // Relative pointer: the coordinates are already deltas
                    float deltaX = event.getX() * input.scale;
                    float deltaY = input.scale * event.getY();
                    motion = input.new DownEvent(deltaX, deltaY, uptimeMillis + 15L);
                } else if (Build.VERSION.SDK_INT >= 24) {
                    float x = event.getX();
                    // The first event sets lastX, so its absolute delta is 0. X then uses the
                    // larger of the absolute delta, times 1.1, and AXIS_RELATIVE_X. Example: lastX
                    // 100, X 110 and relative 4 give moveX 11. Y is queued separately with X given
                    // as -1.
                    if (input.lastX == -1.0f) {
                        input.lastX = x;
                    }
                    float relativeX = event.getAxisValue(MotionEvent.AXIS_RELATIVE_X);
                    float deltaX = x - input.lastX;
                    input.lastX = x;
                    float moveX = Math.abs(deltaX) > Math.abs(relativeX) ? deltaX * 1.1f : relativeX;
                    float y = event.getY() - input.hotSpotOffsetY;
                    long time = uptimeMillis + 15L;
                    input.enqueue(input.new MoveEvent(-1.0f, y, true, time));
                    motion = input.new DownEvent(moveX, 0.0f, time);
                } else {
                    // Before API 24 the absolute position, minus the hotspot offsets, is queued as
                    // one move.
                    float x = event.getX() - input.hotSpotOffsetX;
                    float y = event.getY() - input.hotSpotOffsetY;
                    motion = input.new MoveEvent(x, y, false, uptimeMillis + 15L);
                }
                input.enqueue(motion);
            } else if (action == MotionEvent.ACTION_BUTTON_PRESS) {
                // Queued motion is cleared before a button acts. A secondary button reported here
                // turns off backAsSecondary, so the back button stops standing in for it.
                input.clearEvents();
                int actionButton = event.getActionButton();
                if (actionButton == MotionEvent.BUTTON_PRIMARY) {
                    input.listener.onPress(primary);
                } else if (actionButton == MotionEvent.BUTTON_SECONDARY) {
                    input.backAsSecondary = false;
                    input.listener.onPress(secondary);
                }
            } else if (action == MotionEvent.ACTION_BUTTON_RELEASE) {
                input.clearEvents();
                int actionButton = event.getActionButton();
                if (actionButton == MotionEvent.BUTTON_PRIMARY) {
                    input.listener.onRelease(primary);
                } else if (actionButton == MotionEvent.BUTTON_SECONDARY) {
                    input.backAsSecondary = false;
                    input.listener.onRelease(secondary);
                }
            } else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                // Older systems report no button actions, so buttons are read from the state
                if (Build.VERSION.SDK_INT < 23) {
                    input.primaryDown = input.setPressed(input.primaryDown, (event.getButtonState() & MotionEvent.BUTTON_PRIMARY) > 0, true);
                    input.secondaryDown = input.setPressed(input.secondaryDown, (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) > 0, false);
                    // A secondary press seen through the button state also ends back-as-secondary
                    // handling.
                    if (input.secondaryDown) {
                        input.backAsSecondary = false;
                    }
                }
            } else if (action == MotionEvent.ACTION_CANCEL) {
                // A cancelled gesture releases both buttons, whichever was down.
                input.listener.onRelease(primary);
                input.listener.onRelease(secondary);
            } else if (action == MotionEvent.ACTION_SCROLL) {
                // The wheel value is truncated to an int, so a move of less than one step does
                // nothing. Positive values scroll backward and negative values forward, by that
                // many steps; for example, 2.7 gives 2 steps backward.
                int wheel = (int) event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                // The listener is the MouseInputHandler that the constructor passed to TouchInput.
                MouseInputHandler mouse = (MouseInputHandler) input.listener;
                VirtualCursor.ScrollMode source = VirtualCursor.ScrollMode.MOUSE;
                if (wheel > 0) {
                    mouse.manager.virtualCursor.scrollBackward(source, Math.abs(wheel));
                } else if (wheel < 0) {
                    mouse.manager.virtualCursor.scrollForward(source, Math.abs(wheel));
                }
            }
            // Every mouse event counts as handled, including actions that no branch matches.
            handled = true;
        }
        if (handled) {
            return true;
        }
        // Other events go to the touch gesture listener with no view, and true is returned
        // whenever that listener exists, whatever it does with the event.
        TouchCursorListener touchCursorListener = this.pointerTouchListener;
        if (touchCursorListener == null) {
            return false;
        }
        touchCursorListener.onTouch(null, event);
        return true;
    }

    /**
     * true makes the pointer-image cursor active and false the system arrow cursor. Each is built
     * on first use and added to the scene only then. The cursor made inactive has both press and
     * release flags cleared.
     */
    public final void useCursor(boolean enable) {
        if (enable) {
            if (this.pointerCursor == null) {
                // A density below 3.0 picks the small pointer image; 3.0 or more picks the large
                // one.
                String src = this.app.activity.getResources().getDisplayMetrics().density < 3.0f ? "pointerSmall.png" : "pointerLarge.png";
                this.pointerCursor = new SceneBase(this.app, new AssetTexture(this.app.activity, src, true));
                this.app.scene.addChild(this.pointerCursor);
            }
            if (this.systemCursor != null) {
                ((SceneBase) this.systemCursor).pressEnabled = false;
                ((SceneBase) this.systemCursor).releaseEnabled = false;
            }
            this.cursor = this.pointerCursor;
            ((SceneBase) this.cursor).pressEnabled = this.showCursor;
            ((SceneBase) this.cursor).releaseEnabled = this.showCursor;
        } else {
            if (this.systemCursor == null) {
                TouchInput.CursorIcon arrowIcon = new TouchInput.CursorIcon();
                Resources resources = this.app.activity.getResources();
                try {
                    // The arrow is read by reflection from the platform pointer icon: first its
                    // resource id, then a loadResource call with (Resources, int), retried as
                    // (Context, Resources, int) if that fails, then the bitmap and hotspot fields.
                    Object icon = TouchInput.getArrowIcon(this.app.activity);
                    Class<?> cls = icon.getClass();
                    Field sSystemIconField = cls.getDeclaredField("mSystemIconResourceId");
                    sSystemIconField.setAccessible(true);
                    arrowIcon.type = sSystemIconField.getInt(icon);
                    boolean success = false;
                    try {
                        Method setIconMethod = cls.getDeclaredMethod("loadResource", Resources.class, Integer.TYPE);
                        setIconMethod.setAccessible(true);
                        setIconMethod.invoke(icon, resources, Integer.valueOf(arrowIcon.type));
                        success = true;
                    } catch (Exception ignored) {
                    }
                    if (!success) {
                        try {
                            Method setIconMethod2 = cls.getDeclaredMethod("loadResource", Context.class, Resources.class, Integer.TYPE);
                            setIconMethod2.setAccessible(true);
                            setIconMethod2.invoke(icon, this.app.activity, resources, Integer.valueOf(arrowIcon.type));
                        } catch (Exception ignored) {
                        }
                    }
                    Field bitmapField = cls.getDeclaredField("mBitmap");
                    bitmapField.setAccessible(true);
                    arrowIcon.bitmap = (Bitmap) bitmapField.get(icon);
                    Field hotSpotX = cls.getDeclaredField("mHotSpotX");
                    hotSpotX.setAccessible(true);
                    arrowIcon.hotspotX = hotSpotX.getFloat(icon);
                    Field hotSpotY = cls.getDeclaredField("mHotSpotY");
                    hotSpotY.setAccessible(true);
                    arrowIcon.hotspotY = hotSpotY.getFloat(icon);
                } catch (Exception e) {
                    // A reflection failure is printed, and the cursor is still built from whatever
                    // arrowIcon held when it failed.
                    e.printStackTrace();
                }
                // The hotspot is split between TouchInput's input offsets and the scene node's
                // offsets. Example: hotspot (8, 10) gives input offsets (2, 4) and node offsets
                // (6, 6).
                this.mouseInput.hotSpotOffsetX = (int) Math.ceil(arrowIcon.hotspotX * 0.25f);
                this.mouseInput.hotSpotOffsetY = (int) Math.ceil(arrowIcon.hotspotY * 0.35f);
                this.systemCursor = new SceneViewBinding(this.app, new BitmapTexture(new BitmapHolder(arrowIcon), true), (int) Math.floor(arrowIcon.hotspotX * 0.75f), (int) Math.floor(arrowIcon.hotspotY * 0.65f));
                this.app.scene.addChild(this.systemCursor);
            }
            if (this.pointerCursor != null) {
                ((SceneBase) this.pointerCursor).pressEnabled = false;
                ((SceneBase) this.pointerCursor).releaseEnabled = false;
            }
            this.cursor = this.systemCursor;
        }
    }

    /**
     * Marker type; TouchEventDispatcher casts it to MainActivity.DeviceBindingImpl to reach the
     * activity.
     */
    public interface DeviceBinding {
    }
}
