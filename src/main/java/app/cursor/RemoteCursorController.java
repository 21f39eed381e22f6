/*
 * Turns text commands from a remote device into cursor scrolls, touch presses and volume-key
 * presses, with the work done on a dedicated high-priority handler thread. Once connect() succeeds
 * on that thread, startPolling reads messages every 5 ms and sends a keep-alive every 500 ms.
 * processCommand turns each message into a timestamped CursorEvent in a shared pool. Once posted,
 * frameTask keeps dispatchEvents running each frame; it replays due events in order and merges
 * runs of moves into one scroll. disconnect stops both loops and, when forced, releases held keys,
 * while subclasses supply the transport.
 */
package app.cursor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import app.vr.input.RemoteConnectionHandler;
import app.vr.input.VrInputManager;

import java.util.ListIterator;

public abstract class RemoteCursorController {
    /**
     * Set before a connect attempt is posted and cleared when connectCursor ends, so at most one
     * attempt is queued; volatile because the handler thread clears it.
     */
    public volatile boolean scheduled;

    public boolean active;
    /**
     * Started in the constructor; its looper runs connect attempts, the message poller, the
     * keep-alive task and query replies.
     */
    public HandlerThread handlerThread = new HandlerThread(getClass().getSimpleName(), Process.THREAD_PRIORITY_URGENT_AUDIO);
    public Handler handler;
    public Listener listener;
    /**
     * Uptime in ms of the last "KA" received, or of startPolling; the keep-alive task disconnects
     * once it is more than 2800 ms old.
     */
    public long lastKeepAlive;
    /**
     * Self-reposting poll loop; disconnect sets it to null under pollLock, and the loop checks
     * that before each read so it stops reposting.
     */
    public Runnable inputPoller;
    public Object pollLock = new Object();
    /**
     * Self-reposting keep-alive loop, stopped the same way as inputPoller but under keepAliveLock.
     */
    public Runnable keepAliveTask;
    public Object keepAliveLock = new Object();

    public abstract boolean isBusy();

    public abstract ConnectStatus connect();

    /**
     * Runs frameTask and flushTask.
     */
    public FrameScheduler scheduler;
    public RemoteCursorController(FrameScheduler scheduler, Listener listener) {
        this.listener = listener;
        this.scheduler = scheduler;
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
        // Runs on the new thread itself, raising its Java priority on top of the urgent-audio
        // process priority it was created with.
        this.handler.post(() -> Thread.currentThread().setPriority(Thread.MAX_PRIORITY));
    }

    public abstract void cancelInput();
    public abstract boolean isConnected();
    /**
     * Every handler here casts listener to RemoteConnectionHandler, so the listener given to the
     * constructor must be one or dispatch throws ClassCastException. Touch down marks the cursor
     * in use, presses the button and records centerHeld so a forced disconnect can release it.
     */
    public EventHandler touchDownHandler = new EventHandler() {
        @Override
        public void handle(CursorEvent event) {
            ((RemoteConnectionHandler)listener).manager.useCursor(true);
            VrInputManager.pressButton(((RemoteConnectionHandler)listener).manager, true);
            ((RemoteConnectionHandler)listener).manager.keyHandler.centerHeld = true;
        }
    };
    /**
     * Mirror of touch down; clearing centerHeld keeps a forced disconnect from posting a second
     * release.
     */
    public EventHandler touchUpHandler = new EventHandler() {
        @Override
        public void handle(CursorEvent event) {
            ((RemoteConnectionHandler)listener).manager.useCursor(true);
            VrInputManager.releaseButton(((RemoteConnectionHandler)listener).manager, true);
            ((RemoteConnectionHandler)listener).manager.keyHandler.centerHeld = false;
        }
    };
    /**
     * Volume handlers run the key handler's press and release tasks directly, inside
     * dispatchEvents while the pool lock is held.
     */
    public EventHandler volumeDownPressedHandler = new EventHandler() {
        @Override
        public void handle(CursorEvent event) {
            ((RemoteConnectionHandler)listener).manager.useCursor(true);
            (((RemoteConnectionHandler)listener).manager.keyHandler.downPressTask).run();
        }
    };
    public EventHandler volumeDownReleasedHandler = new EventHandler() {
        @Override
        public void handle(CursorEvent event) {
            ((RemoteConnectionHandler)listener).manager.useCursor(true);
            (((RemoteConnectionHandler)listener).manager.keyHandler.downReleaseTask).run();
        }
    };
    public EventHandler volumeUpPressedHandler = new EventHandler() {
        @Override
        public void handle(CursorEvent event) {
            ((RemoteConnectionHandler)listener).manager.useCursor(true);
            (((RemoteConnectionHandler)listener).manager.keyHandler.upPressTask).run();
        }
    };
    public EventHandler volumeUpReleasedHandler = new EventHandler() {
        @Override
        public void handle(CursorEvent event) {
            ((RemoteConnectionHandler)listener).manager.useCursor(true);
            (((RemoteConnectionHandler)listener).manager.keyHandler.upReleaseTask).run();
        }
    };

    /**
     * Holds every queued CursorEvent; entries are recycled once handled, and all reads and writes
     * of entries happen under a lock on this pool.
     */
    public ObjectPool<CursorEvent> eventPool = new ObjectPool<>(new ObjectPool.Factory() {
        @Override
        public Object create() {
            return new CursorEvent();
        }
    });

    /**
     * Posted by frameTask through the scheduler at most once per frame.
     */
    public Runnable flushTask = () -> dispatchEvents();
    /**
     * Walks at most one full round of the pool from currentEntry and stops at the first event that
     * is invalid or not yet due, so events run in queue order and never early. Moves are summed,
     * and the pending sum is scrolled before any other event runs. Example: moves (1,2) and (3,0)
     * then TD give one scrollBy of 4 and -2 times pingInterval, then the press.
     */
    public final void dispatchEvents() {
        float sumX = 0;
        float sumY = 0;
        synchronized (eventPool) {
            long now = SystemClock.uptimeMillis();
            int size = eventPool.nodes.size();
            int counter = 0;
            // stays true when every pooled entry was handled without reaching a pending event
            boolean exhausted = true;
            ListIterator iterator = eventPool.iteratorFrom(currentEntry);
            while (counter < size) {
                // Wraps around so the walk can go on from the pool's start; counter still caps it
                // at size entries.
                if (!iterator.hasNext()) iterator = eventPool.iteratorFrom(null);
                currentEntry = (ObjectPool.PoolEntry) iterator.next();
                CursorEvent event = currentEntry.item;
                // Stopping here leaves currentEntry on the pending event, so the next call resumes
                // from it.
                if (!event.valid || event.time > now) {
                    exhausted = false;
                    break;
                }
                // Moves carry noOpHandler, so they are only summed; their handle call below does
                // nothing.
                if (event.handler == noOpHandler) {
                    sumX += event.dx;
                    sumY += event.dy;
                }
                else if (sumX != 0 || sumY != 0) {
                    ((RemoteConnectionHandler)listener).manager.useCursor(true);
                    // Y is negated, and both deltas are scaled by the listener's pingInterval.
                    VrInputManager.scrollBy(((RemoteConnectionHandler)listener).manager, sumX * ((RemoteConnectionHandler)listener).pingInterval, -sumY * ((RemoteConnectionHandler)listener).pingInterval);
                    sumX = 0;
                    sumY = 0;
                }
                event.handler.handle(event);
                // Cleared before recycling so the entry, if met again, reads as not valid and ends
                // the walk.
                event.valid = false;
                currentEntry.recycle();
                counter ++;
            }
            // Only after a whole pass without stopping does currentEntry move past the last
            // handled entry, or become null when none follows.
            if (exhausted) {
                if (iterator.hasNext()) {
                    currentEntry = (ObjectPool.PoolEntry) iterator.next();
                }
                else currentEntry = null;
            }
            // Moves left at the end of the pass are scrolled now rather than held for the next
            // call.
            if (sumX != 0 || sumY != 0) {
                ((RemoteConnectionHandler)listener).manager.useCursor(true);
                VrInputManager.scrollBy(((RemoteConnectionHandler)listener).manager, sumX * ((RemoteConnectionHandler)listener).pingInterval, -sumY * ((RemoteConnectionHandler)listener).pingInterval);
            }
        }
    }

    // 计算事件的派发时间：按间隔的95%顺延，最多比当前时间晚1000毫秒
    public final long nextTimestamp(int interval) {
        long now = SystemClock.uptimeMillis();
        // Example: nextEventTime = now - 5 and interval 20 give 19 - 5 = 14, so the event is due
        // at now + 14; after a long gap the delay clamps to 0 and the event is due at once.
        int delay = (int)(this.nextEventTime + (int)(interval * 0.95f) - now);
        if (delay < 0) delay = 0;
        if (delay > 1000) delay = 1000;
        // Storing the result makes the next event build on this one, so a burst keeps the sender's
        // spacing.
        this.nextEventTime = now + delay;
        return nextEventTime;
    }
    /**
     * Re-posts itself every frame (16 ms), so one post keeps dispatching running until
     * scheduler.remove(frameTask).
     */
    public Runnable frameTask = () -> {
        // flushTask is posted 8 ms after each tick, so dispatch falls half-way between the 16 ms
        // re-posts.
        scheduler.postDelayed(flushTask, "Dispatch remote cursor events each frame displaced", 8l);
        scheduler.postDelayed(this.frameTask, "Dispatch remote cursor events each frame", 16l);
    };
    /**
     * Uptime at which the last queued event is due; the base for the next nextTimestamp call.
     */
    public long nextEventTime;
    /**
     * Pool entry the next dispatchEvents walk starts from; set to null when a full pass ends on
     * the last entry.
     */
    public ObjectPool<CursorEvent>.PoolEntry currentEntry;

    /**
     * Parses one message: "M,dx,dy,interval" queues a move, and TD, TU, VDP, VDR, VUP and VUR
     * queue touch and volume events. One fixed query string gets a reply, while anything else and
     * the empty string are dropped. Any text starting with M is taken as a move.
     */
    public final void processCommand(String input) {
        if (!input.equals("")) {
            if (input.startsWith("M")) {
                String[] parts = input.split(",");
                float dx = 0f;
                float dy = 0f;
                long nextTime = 0l;
                // 某一字段解析失败时，该字段及其后的字段均保持为0
                try {
                    dx = Float.parseFloat(parts[1]);
                    dy = Float.parseFloat(parts[2]);
                    // A failed interval leaves the time 0, always past, so the move is due at the
                    // next flush and nextEventTime is not advanced.
                    nextTime = nextTimestamp(Integer.parseInt(parts[3]));
                }catch (Exception e) {}
                synchronized (eventPool) {
                    // Filled under the pool lock so dispatchEvents never sees an entry marked
                    // valid with half-written fields.
                    CursorEvent event = eventPool.acquire().item;
                    event.valid = true;
                    event.time = nextTime;
                    event.handler = noOpHandler;
                    event.dx = dx;
                    event.dy = dy;
                }
            }
            else {
                EventHandler handler = null;
                // Checked in order; the three-letter volume codes differ in their last letter, so
                // none shadows another.
                if (input.startsWith("TD")) handler = touchDownHandler;
                else if (input.startsWith("TU")) handler = touchUpHandler;
                else if (input.startsWith("VDP")) handler = volumeDownPressedHandler;
                else if (input.startsWith("VDR")) handler = volumeDownReleasedHandler;
                else if (input.startsWith("VUP")) handler = volumeUpPressedHandler;
                else if (input.startsWith("VUR")) handler = volumeUpReleasedHandler;
                else {
                    if (input.equals("Exampleco VR Browser?")) {
                        // The reply is posted rather than sent inline, so it goes out after the
                        // current poll step.
                        this.handler.post(() -> sendMessage("besm Allah 2"));
                    }
                    return;
                }
                queueEvent(input, handler);
            }

        }
    }
    public EventHandler noOpHandler = new EventHandler() {
        @Override
        public void handle(CursorEvent event) {}
    };
    /**
     * Reads the interval from the fourth comma-separated field; if it is absent or not a number,
     * the time stays 0 and the event is due at once. dx and dy keep whatever the recycled entry
     * held, which dispatch ignores since only noOpHandler events are summed.
     */
    public final void queueEvent(String input, EventHandler handler) {
        String[] parts = input.split(",");
        long nextTime = 0l;
        try {
            nextTime = nextTimestamp(Integer.parseInt(parts[3]));
        }catch (Exception e) {}
        synchronized (eventPool) {
            CursorEvent event = eventPool.acquire().item;
            event.valid = true;
            event.time = nextTime;
            event.handler = handler;
        }

    }

    public abstract void sendMessage(String message);

    // 请求连接（已在连接中或忙碌时忽略）
    public void requestConnect() {
        // Check and set happen under this object's lock, so two callers cannot both post an
        // attempt; connect() runs later on the handler thread.
        synchronized (this) {
            if (scheduled || isBusy()) return;
            scheduled = true;
            handler.post(() -> {connectCursor();});
        }
    }

    /**
     * Runs on the handler thread; scheduled is cleared only at the end, so requests made while
     * connect() runs are ignored.
     */
    public void connectCursor() {
        ConnectStatus status = connect();
        switch (status) {
            // 成功：开始轮询消息并发送心跳
            case SUCCESS: {
                startPolling();
                break;
            }
            // 失败：将失败状态通知监听器
            default: {
                ((RemoteConnectionHandler)listener).onStateChanged(status);
                status.toString();
            }
        }
        scheduled = false;
    }
    public abstract String readMessage();

    /**
     * Removing queued callbacks is not enough, since a run already started would repost itself, so
     * each task is also nulled under the lock its loop checks. cancelInput follows.
     */
    public void disconnect(boolean forced) {
        synchronized (pollLock) {
            handler.removeCallbacks(inputPoller);
            inputPoller = null;
        }
        synchronized (keepAliveLock) {
            handler.removeCallbacks(keepAliveTask);
            keepAliveTask = null;
        }
        cancelInput();
        if (forced) {
            // 释放断开时仍处于按下状态的触摸与音量键
            KeyHandler keyHandler = ((RemoteConnectionHandler)listener).manager.keyHandler;
            String reason = "remote cursor disconnection";
            if (keyHandler.centerHeld) {
                keyHandler.scheduler.post(keyHandler.centerReleaseTask,
                        "VirtualCursorListener onTouchUp due to " + reason);
            }
            if (keyHandler.downHeld) {
                keyHandler.scheduler.post(keyHandler.downReleaseTask,
                        "VirtualCursorListener onVolumeDownReleased due to " + reason);
            }
            if (keyHandler.upHeld) {
                keyHandler.scheduler.post(keyHandler.upReleaseTask,
                        "VirtualCursorListener onVolumeUpReleased due to " + reason);
            }
            // Called only on forced disconnects, after the releases are posted.
            listener.onEvent();
        }
    }

    public final void startPolling() {
        // Reset first so the 2800 ms timeout counts from now, not from an earlier session.
        lastKeepAlive = SystemClock.uptimeMillis();
        handler.post((inputPoller = () -> {
            synchronized (pollLock) {
                if (inputPoller == null) return;
                String input = readMessage();
                if (input != null) {
                    // KA only refreshes the timeout and never reaches processCommand.
                    if (input.equals("KA")) lastKeepAlive = SystemClock.uptimeMillis();
                    else processCommand(input);
                }
                // Reposted while holding pollLock, so a concurrent disconnect either waits and
                // then removes this post, or nulls the task before it runs.
                handler.postDelayed(inputPoller, 5);
            }
        }));
        handler.post(keepAliveTask = () -> {
            synchronized (keepAliveLock) {
                if (keepAliveTask == null) return;
                if (isConnected()) {
                    sendMessage("KA");
                    // With no KA for over 2800 ms, about five missed 500 ms rounds, the link is
                    // dropped as forced; the timeout is checked only while isConnected() is true.
                    if (SystemClock.uptimeMillis() - lastKeepAlive > 2800l) {
                        disconnect(true);
                        return;
                    }
                }
                handler.postDelayed(keepAliveTask, 500);
            }
        });
    }
    /**
     * Result of connect(): SUCCESS starts polling, and every other value is reported through
     * onStateChanged.
     */
    public static enum ConnectStatus {
        SUCCESS,
        FAILED_OTHER,
        FAILED_SOCKET_CLOSED,
        FAILED_ADDRESS_ALREADY_IN_USE,
        FAILED_BLUETOOTH_NOT_SUPPORTED,
        FAILED_BLUETOOTH_NOT_ENABLED,
        FAILED_BLUETOOTH_JUST_DISABLED
    }
    /**
     * onStateChanged gets failed connect results; onEvent follows a forced disconnect.
     */
    public static abstract interface Listener {
        void onEvent();

        void onStateChanged(ConnectStatus status);
    }

    /**
     * The private constructor lets only this controller create handlers, as its anonymous fields
     * do.
     */
    public abstract class EventHandler {
        public abstract void handle(CursorEvent event);

        private EventHandler() {}
    }
    /**
     * A pooled queue entry: valid marks it pending, time is the uptime when it is due, and dx and
     * dy are used only by moves; only the pool factory here creates one.
     */
    public class CursorEvent {
        public float dx;
        public float dy;
        public boolean valid;
        public long time;
        public EventHandler handler;

        private CursorEvent() {}
    }

}
