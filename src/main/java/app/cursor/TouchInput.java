/*
 * Queues timestamped cursor events and replays them through a FrameScheduler, passing each due
 * event to a Listener as a cursor move or a scroll. enqueue, clearEvents and the dispatch task
 * share the events queue under its monitor. The first event added to an empty queue schedules the
 * task, and the task reschedules itself while events remain. setPressed reports press and release
 * changes after dropping queued events. The constructor registers an input-device listener that
 * sets a static flag when a device with mouse sources is added.
 */
package app.cursor;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.PointerIcon;

import java.util.LinkedList;
import java.util.Queue;

public class TouchInput {
    public boolean dragging = false;
    public boolean enabled = true;
    public boolean backAsSecondary = true;
    public boolean primaryDown;
    public boolean secondaryDown;
    public float lastX = -1f;
    public int hotSpotOffsetX;
    public int hotSpotOffsetY;
    /**
     * Delivers events in insertion order while their timeMillis is at or before uptimeMillis,
     * stopping at the first one not yet due. Example: times 100 and 150 at t = 120 deliver the
     * first, keep the second and schedule another pass. Any event other than a MoveEvent, such as
     * a DownEvent, is delivered as a scroll.
     */
    public Runnable dispatchTask = () -> {
        synchronized (this.events) {
            long t = SystemClock.uptimeMillis();
            InputEvent iE;
            while ((iE = this.events.peek()) != null && iE.timeMillis <= t) {
                if (iE instanceof TouchInput.MoveEvent) {
                    this.listener.moveCursor(iE.posX, iE.posY, ((TouchInput.MoveEvent) iE).secondary);
                } else {
                    this.listener.scroll(iE.posX, iE.posY);
                }
                this.events.remove();
            }
            if (this.events.size() > 0) {
                this.scheduler.enqueue(this.dispatchTask);
            }
        }
    };
    public int deviceId;
    public float lastPressure = -1f;
    public Listener listener;
    public boolean pressed = false;
    /**
     * Static, so it is shared by every instance and changed by the device callbacks of each.
     */
    public static boolean mouseConnected = false;
    public int pointerId;
    public int pointerIndex;
    public Queue<InputEvent> events = new LinkedList<>();
    public FrameScheduler scheduler;
    public float scale = 1f;
    public InputManager inputManager;

    public static enum Pointer {
        PRIMARY,
        SECONDARY,
    }

    public static interface Listener {
        void onPress(Pointer pointer);

        void onRelease(Pointer pointer);

        void scroll(float x, float y);

        /**
         * The third argument receives MoveEvent.secondary during dispatch.
         */
        void moveCursor(float x, float y, boolean smooth);
    }

    public abstract class InputEvent {
        public long timeMillis;
        public float posX;
        public float posY;

        public InputEvent(float posX, float posY, long timeMillis) {
            this.posX = posX;
            this.posY = posY;
            this.timeMillis = timeMillis;
        }
    }

    public class DownEvent extends InputEvent {

        public DownEvent(float posX, float posY, long timeMillis) {
            super(posX, posY, timeMillis);
        }
    }

    public class MoveEvent extends InputEvent {
        public boolean secondary;

        public MoveEvent(float posX, float posY, boolean secondary, long timeMillis) {
            super(posX, posY, timeMillis);
            this.secondary = secondary;
        }
    }

    /**
     * Returns the pressed state after the call. When secondary equals pressed nothing is reported
     * and that value is returned. Otherwise queued events are dropped and the listener gets
     * onPress or onRelease according to pressed, with PRIMARY when allowMove is true and SECONDARY
     * when it is false. Example: secondary false, pressed true, allowMove true calls
     * onPress(PRIMARY) and returns true.
     */
    public final boolean setPressed(boolean secondary, boolean pressed, boolean allowMove) {
        Pointer primaryPointer = Pointer.PRIMARY;
        Pointer secondaryPointer = Pointer.SECONDARY;
        if (secondary == pressed) {
            return secondary;
        }
        // Dropping pending events first keeps queued moves from arriving after the press or
        // release.
        clearEvents();
        if (pressed) {
            listener.onPress(allowMove ? primaryPointer : secondaryPointer);
        } else {
            listener.onRelease(allowMove ? primaryPointer : secondaryPointer);
        }
        return pressed;
    }

    public final void clearEvents() {
        synchronized (events) {
            events.clear();
        }
    }

    public final void enqueue(InputEvent event) {
        synchronized (events) {
            events.add(event);
            // The size is checked after the add, so a pass is scheduled only when the queue goes
            // from empty to holding one event.
            if (events.size() == 1) {
                scheduler.enqueue(dispatchTask);
            }
        }
    }

    public TouchInput(Context context, FrameScheduler scheduler, TouchInput.Listener listener) {
        this.listener = listener;
        this.scheduler = scheduler;
        this.inputManager = (InputManager) context.getSystemService("input");
        this.inputManager.getInputDevice(0);
        // Device callbacks are delivered through scheduler.handler.
        this.inputManager.registerInputDeviceListener(new InputManager.InputDeviceListener() {
            @Override
            public void onInputDeviceAdded(int deviceId) {
                boolean isMouse = false;
                try {
                    // The device counts as a mouse only when all SOURCE_MOUSE bits are set. A null
                    // device from getInputDevice throws into the catch and leaves isMouse false.
                    isMouse = (TouchInput.this.inputManager.getInputDevice(deviceId).getSources() & 8194/*InputDevice.SOURCE_MOUSE */) == 8194 /*InputDevice.SOURCE_MOUSE */;
                } catch (Exception ignore) {
                }
                if (isMouse) {
                    mouseConnected = true;
                }
            }

            @Override
            public void onInputDeviceRemoved(int deviceId) {
                // Only removing the device whose id is stored in deviceId clears the flag.
                if (deviceId == TouchInput.this.deviceId) {
                    mouseConnected = false;
                }
            }

            @Override
            public void onInputDeviceChanged(int deviceId) {
            }
        }, scheduler.handler);
    }

    /**
     * True when the event source contains every bit of either mask.
     */
    public static boolean isMouseEvent(MotionEvent me) {
        boolean mouse = (me.getSource() & 8194) == 8194;
        boolean relativeMouse = (me.getSource() & 131076) == 131076;
        if (mouse || relativeMouse) {
            return true;
        }
        return false;
    }

    public static class CursorIcon {
        public Bitmap bitmap;
        public float hotspotX;
        public float hotspotY;
        public int type;
    }

    /**
     * Returns the system arrow icon as an Object, or null when the lookup fails. From API 24 it
     * calls PointerIcon directly.
     */
    public static Object getArrowIcon(Context context) {
        if (Build.VERSION.SDK_INT >= 24) {
            return PointerIcon.getSystemIcon(context, 1000);
        }
        // Below API 24 the arrow icon is looked up through reflection
        try {
            Class<?> iconClass = Class.forName("android.view.PointerIcon");
            int style = iconClass.getField("STYLE_ARROW").getInt(null);
            return iconClass.getMethod("getSystemIcon", Context.class, int.class).invoke(null, context, style);
        } catch (Exception e) {
            // Any reflection failure is printed and turned into a null return, which callers must
            // handle.
            e.printStackTrace();
            return null;
        }
    }
}
