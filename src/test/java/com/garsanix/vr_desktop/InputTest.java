/*
 * Drives each input path of the running app under Robolectric and checks what reaches the
 * launcher's page and the virtual cursor. Most tests begin with startWithLauncher, which starts
 * AppHarness, keeps the cursor and the launcher's settled angles, and returns the live list of
 * MotionEvents the launcher page receives. The mouse, finger, key and mediaButton helpers build
 * device-shaped events, and describe() flattens that list into a short string to assert on. The
 * remote tests talk to the app through a real loopback socket (Phone) or a shadow Bluetooth
 * socket. Replies there come from other threads, so waitFor and Phone.expect keep idling the app
 * while they poll.
 */
package com.garsanix.vr_desktop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.garsanix.vr_desktop.Applications.BrowserApplication;
import com.garsanix.vr_desktop.Applications.LauncherApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.cursor.BluetoothConnection;
import app.cursor.SocketConnection;
import app.cursor.TouchInput;
import app.cursor.VirtualCursor;

/** Mouse, touchpad, keys, remote phone (TCP and Bluetooth), toasts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp") // the screen matches the harness's 1920x1080 GL surface
public class InputTest {
    /**
     * PORT is written into the TCP-port preference and is also the port Phone dials, so the two
     * stay in step. The toast test binds it first so that the app's own bind fails.
     */
    private static final int PORT = 12124;
    private AppHarness app;
    private VirtualCursor cursor;
    private LauncherApplication launcher;
    /**
     * These are the launcher's target angles once it has settled. assertLauncherStays compares
     * against them exactly, and the wheel test places a second window relative to them.
     */
    private float launcherYaw, launcherPitch;
    /**
     * Sockets a test opens and must release. tearDown closes them before stopping the app, so a
     * bound port does not carry into the next test.
     */
    private final List<AutoCloseable> closeLater = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        // Static: a mouse seen here must not hide the "Connect Input Device" prompt from later tests.
        TouchInput.mouseConnected = false;
        for (AutoCloseable c : closeLater) c.close();
        // app is still null when a test fails before AppHarness.start returns.
        if (app != null) app.stop();
    }

    // Mouse moves, primary/secondary clicks and wheel reach the window under the cursor.
    @Test
    public void mouseMovesClicksAndScrollsTheWindowUnderTheCursor() throws Exception {
        List<MotionEvent> got = startWithLauncher();
        // Five hover moves from x 100 to 120 travel 20 px in total. Starting from the centre of
        // the 1920x1080 surface, the cursor should end at 960 + 20 * 1.1 = 982, with y unchanged
        // because every move keeps y 540.
        for (int x = 100; x <= 120; x += 5) mouse(MotionEvent.ACTION_HOVER_MOVE, x, 540, 0, 0);
        app.idle(50);
        assertTrue(TouchInput.mouseConnected);
        assertEquals(960 + 20 * 1.1f, cursor.cursorPos.x, 0.01f);
        assertEquals(540, cursor.cursorPos.y, 0.01f);
        // Five moves were sent, but the page has received only one HOVER_MOVE by this point.
        assertEquals("[HOVER_MOVE]", describe(got));

        got.clear();
        // Both buttons click at the same spot. describe() appends "secondary" only when the
        // event's button state is exactly BUTTON_SECONDARY.
        mouse(MotionEvent.ACTION_BUTTON_PRESS, 120, 540, MotionEvent.BUTTON_PRIMARY, 0);
        mouse(MotionEvent.ACTION_BUTTON_RELEASE, 120, 540, MotionEvent.BUTTON_PRIMARY, 0);
        mouse(MotionEvent.ACTION_BUTTON_PRESS, 120, 540, MotionEvent.BUTTON_SECONDARY, 0);
        mouse(MotionEvent.ACTION_BUTTON_RELEASE, 120, 540, MotionEvent.BUTTON_SECONDARY, 0);
        assertEquals("[DOWN, UP, DOWN secondary, UP secondary]", describe(got));
        assertLauncherStays();

        got.clear();
        // The wheel goes +1 and then -1. Each step is followed by scrollFrame, because the scroll
        // reaches the page only when the animator runs a frame.
        mouse(MotionEvent.ACTION_SCROLL, 120, 540, 0, 1);
        scrollFrame();
        mouse(MotionEvent.ACTION_SCROLL, 120, 540, 0, -1);
        scrollFrame();
        assertEquals("[SCROLL +, SCROLL -]", describe(got));

        // A wheel over another window, or none, leaves the launcher's press alone until its release.
        BrowserApplication beside = (BrowserApplication) LauncherApplication.launchFromAction(app.activity.mainController,
                launcher, "Launch:com.garsanix.vr_desktop.Applications.BrowserApplication");
        beside.viewport.setTarget(launcherYaw - 40, launcherPitch); // off the launcher
        app.idle(100);
        app.frame();
        got.clear();
        // The primary press starts over the launcher. The cursor then moves onto the browser, and
        // later to x 1900 over no window. Neither wheel tick may reach the launcher's page, so
        // only the press's DOWN and the final UP are recorded.
        mouse(MotionEvent.ACTION_BUTTON_PRESS, 120, 540, MotionEvent.BUTTON_PRIMARY, 0);
        AppHarness.cursorTo(app.activity, AppHarness.at(app.activity, beside.surface, 100, 100));
        mouse(MotionEvent.ACTION_SCROLL, 120, 540, 0, 1);
        scrollFrame();
        cursor.reset(1900, 540, true, true, false); // and over no window
        mouse(MotionEvent.ACTION_SCROLL, 120, 540, 0, 1);
        scrollFrame();
        mouse(MotionEvent.ACTION_BUTTON_RELEASE, 120, 540, MotionEvent.BUTTON_PRIMARY, 0);
        assertEquals("[DOWN, UP]", describe(got));
    }

    // The touchscreen is a touchpad: drag moves the cursor, tap clicks, double-tap-hold drags.
    @Test
    public void touchscreenDragMovesTapClicksDoubleTapHoldDrags() throws Exception {
        List<MotionEvent> got = startWithLauncher();
        // A 16 px drag with one finger. The expected cursor x is 960 + 64 * 0.2412 = 975.4368, and
        // the page gets nothing because a drag only moves the cursor.
        finger(MotionEvent.ACTION_DOWN, 100, 100);
        finger(MotionEvent.ACTION_MOVE, 116, 100);
        app.idle(50);
        finger(MotionEvent.ACTION_UP, 116, 100);
        app.idle(300);
        // 16 px grows to 16^1.5 = 64, times 0.2412
        assertEquals(960 + 64 * 0.2412f, cursor.cursorPos.x, 0.01f);
        assertEquals(540, cursor.cursorPos.y, 0.01f);
        assertEquals("[]", describe(got));

        // A single tap gives no page event right after the lift. The DOWN and UP arrive only after
        // 300 ms of idling, because a second touch within that wait would turn the gesture into a
        // drag instead (see below).
        finger(MotionEvent.ACTION_DOWN, 100, 100);
        app.idle(50);
        finger(MotionEvent.ACTION_UP, 100, 100);
        assertEquals("[]", describe(got));
        app.idle(300);
        assertEquals("[DOWN, UP]", describe(got));
        assertLauncherStays();

        got.clear();
        float x0 = cursor.cursorPos.x;
        // Tap, pause 50 ms, then touch again and move 16 px. The page receives one DOWN, MOVE, UP
        // drag, and the cursor still moves the same 15.4368 px as a plain drag.
        finger(MotionEvent.ACTION_DOWN, 100, 100);
        app.idle(50);
        finger(MotionEvent.ACTION_UP, 100, 100);
        app.idle(50);
        finger(MotionEvent.ACTION_DOWN, 100, 100);
        finger(MotionEvent.ACTION_MOVE, 116, 100);
        app.idle(50);
        finger(MotionEvent.ACTION_UP, 116, 100);
        app.idle(300);
        assertEquals(x0 + 64 * 0.2412f, cursor.cursorPos.x, 0.01f);
        assertEquals("[DOWN, MOVE, UP]", describe(got));
    }

    // Keys through dispatchKeyEvent (centre clicks, volume scrolls, page keys) and media buttons.
    @Test
    public void keysAndMediaButtonsClickAndScroll() throws Exception {
        List<MotionEvent> got = startWithLauncher();
        // dispatchKeyEvent returns true for keys the app handles. A BUTTON_A press and release
        // yield one click on the page.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0));
        app.idle(50);
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0));
        assertEquals("[DOWN, UP]", describe(got));

        got.clear();
        VirtualCursor.ScrollAnimator scroller = cursor.scroller;
        // Volume down starts a STEP scroll and its release switches to SMOOTH_STOP. Volume down
        // gives SCROLL - and volume up SCROLL +. The media next and previous keys use PAGE mode
        // with + and -. Each scrollFrame lets the animator emit that step's event.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        assertEquals(VirtualCursor.ScrollMode.STEP, scroller.mode);
        scrollFrame();
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        assertEquals(VirtualCursor.ScrollMode.SMOOTH_STOP, scroller.mode);
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
        scrollFrame();
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT, 0));
        assertEquals(VirtualCursor.ScrollMode.PAGE, scroller.mode);
        scrollFrame();
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0));
        scrollFrame();
        assertEquals("[SCROLL -, SCROLL +, SCROLL +, SCROLL -]", describe(got));

        got.clear();
        app.idle(50);
        // The headset hook button, delivered through the app's MediaSession, clicks just as
        // BUTTON_A does.
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        app.idle(50);
        mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        app.idle(50);
        assertEquals("[DOWN, UP]", describe(got));
    }

    // KeyHandler rules: auto-repeats are swallowed, presses under 40 ms apart are delayed, and
    // keys it does not own (or a ctrl shortcut going down) are left to the platform.
    @Test
    public void keyRepeatsThrottleAndPassThrough() throws Exception {
        List<MotionEvent> got = startWithLauncher();
        // The second DOWN carries repeat count 3 and is swallowed. The UP follows the first DOWN
        // with no time between them, so it is held back. It appears only after 50 ms of idling,
        // which fits the 40 ms spacing rule.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0));
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 3));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0));
        assertEquals("[DOWN]", describe(got));
        app.idle(50);
        assertEquals("[DOWN, UP]", describe(got));

        // handleKeyEvent is called directly with the action, the key code, the repeat count and
        // three flags. With the first flag set, W going down returns false, so it is left to the
        // platform, while the matching up returns true.
        assertFalse(app.activity.inputHandler.keyHandler.handleKeyEvent(
                KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W, 0, true, false, false));
        assertTrue(app.activity.inputHandler.keyHandler.handleKeyEvent(
                KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W, 0, true, false, false));
        // Q is not a key the handler owns, so dispatch returns false and the page's list stays as
        // it was.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q, 0));
        assertEquals("[DOWN, UP]", describe(got));
    }

    // Remote phone over TCP on the port from the preferences.
    @Test
    public void remotePhoneOverTcp() throws Exception {
        // commit() writes synchronously, so the port is stored before AppHarness.start. The
        // connection must read it at start, as the assertion on remote.port shows.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("Settings_Remote_Cursor_TCP_Port", PORT).commit();
        List<MotionEvent> got = startWithLauncher();
        SocketConnection remote = app.activity.inputHandler.wifiRemote;
        assertEquals(PORT, remote.port);
        Phone phone = new Phone();
        // The handshake: the phone sends one line and must receive the two reply lines in order.
        // expect() reads past any other lines until each one arrives.
        phone.send("Exampleco VR Browser?");
        phone.expect("besm Allah 2");
        phone.expect("KA");

        phone.send("M,2,3,10");
        // The move is applied on the main looper, so the test waits for it. The expected position
        // is x = 960 - 24.2448 = 935.7552 and y = 540 - 36.3672 = 503.6328.
        waitFor(() -> cursor.cursorPos.x != 960);
        // deltas times pingInterval 12.1224, y negated, x negated by the cursor
        assertEquals(960 - 2 * 12.1224f, cursor.cursorPos.x, 0.01f);
        assertEquals(540 - 3 * 12.1224f, cursor.cursorPos.y, 0.01f);

        // TD followed by TU yields a DOWN and UP on the page.
        phone.send("TD");
        phone.send("TU");
        waitFor(() -> got.size() >= 2);
        assertEquals("[DOWN, UP]", describe(got));

        // VDP starts a STEP scroll with direction false, and VDR moves it to SMOOTH_STOP. VUP and
        // VUR do the same with direction true.
        phone.send("VDP");
        waitFor(() -> cursor.scroller.mode == VirtualCursor.ScrollMode.STEP);
        assertFalse(cursor.scroller.direction);
        phone.send("VDR");
        waitFor(() -> cursor.scroller.mode == VirtualCursor.ScrollMode.SMOOTH_STOP);
        phone.send("VUP");
        waitFor(() -> cursor.scroller.mode == VirtualCursor.ScrollMode.STEP);
        assertTrue(cursor.scroller.direction);
        phone.send("VUR");
        waitFor(() -> cursor.scroller.mode == VirtualCursor.ScrollMode.SMOOTH_STOP);

        // Kept alive while the phone answers; dropped 2.8 s after it falls silent.
        for (int i = 0; i < 40; i++) {
            // 40 keep-alives, sent 100 ms of app time apart, span about 4 s. That is longer than
            // the 2.8 s timeout, so the link stays up only because the phone keeps answering.
            phone.send("KA");
            app.idle(100);
            Thread.sleep(3);
        }
        assertTrue(remote.isConnected());
        got.clear();
        // A TD with no TU, then silence. The app shows the toast and closes the socket, so
        // expect(null) sees the end of the stream. It also sends the UP itself, so the page is not
        // left with a held press.
        phone.send("TD");
        waitFor(() -> got.size() == 1);
        waitFor(() -> "Remote not responding".equals(toastText()));
        phone.expect(null);
        assertFalse(remote.isConnected());
        // the touch held when it was dropped is released
        waitFor(() -> got.size() == 2);
        assertEquals("[DOWN, UP]", describe(got));

        // A new phone can complete the handshake, so the server is listening again after dropping
        // the old link.
        Phone again = new Phone();
        again.send("Exampleco VR Browser?");
        again.expect("besm Allah 2");
    }

    // Remote command rules: a malformed move moves nothing, unknown commands are dropped, and
    // moves are spaced by 95% of the phone's interval.
    @Test
    public void remoteCommandRules() throws Exception {
        // No launcher helper is used here. Commands go straight to processCommand, with no socket
        // involved.
        app = AppHarness.start();
        cursor = app.activity.inputHandler.virtualCursor;
        SocketConnection remote = app.activity.inputHandler.wifiRemote;
        // "M,x,3,10" has a non-numeric field and "HELLO" is not a command. Neither moves the
        // cursor from the centre, 960 by 540.
        remote.processCommand("M,x,3,10");
        remote.processCommand("HELLO");
        app.idle(50);
        assertEquals(960, cursor.cursorPos.x, 0.01f);
        assertEquals(540, cursor.cursorPos.y, 0.01f);

        // Three moves queued at once with interval 100 are spaced 95 ms apart, and each one adds
        // 12.1224 to x. After 40 ms only the first has run. By 140 ms the second has run, since 95
        // <= 140 < 190. By 240 ms the third has run, since 190 <= 240.
        remote.processCommand("M,-1,0,100");
        remote.processCommand("M,-1,0,100");
        remote.processCommand("M,-1,0,100");
        app.idle(40);
        assertEquals(960 + 12.1224f, cursor.cursorPos.x, 0.01f);
        app.idle(100);
        assertEquals(960 + 2 * 12.1224f, cursor.cursorPos.x, 0.01f);
        app.idle(100);
        assertEquals(960 + 3 * 12.1224f, cursor.cursorPos.x, 0.01f);
    }

    // The Bluetooth remote listens once Bluetooth is on, speaks the same protocol, and is
    // let go while the Activity is paused.
    @Test
    public void bluetoothRemotePausedAndResumedWithTheActivity() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off, so no server socket is opened until it is switched on.
        shadowOf(adapter).setEnabled(false);
        List<MotionEvent> got = startWithLauncher();
        BluetoothConnection bt = app.activity.inputHandler.bluetoothRemote;
        app.idle(50);
        assertNull(bt.serverSocket);

        shadowOf(adapter).setEnabled(true);
        app.activity.onActivityResult(2, android.app.Activity.RESULT_OK, null); // the user let Bluetooth on
        // The STATE_ON broadcast is what starts listening. The server socket shows up later, from
        // the connection's own thread.
        bluetoothTurnedOn();
        waitFor(() -> bt.serverSocket != null);
        // The shadow server socket hands back a connected socket for a remote device. Bytes
        // written to that socket's input feeder are what the app reads as coming from the phone.
        BluetoothSocket socket = shadowOf(bt.serverSocket).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
        waitFor(bt::isConnected);
        OutputStream phone = shadowOf(socket).getInputStreamFeeder();
        // The protocol is the same as TCP: "M,2,0,10" puts x at 935.7552.
        phone.write("M,2,0,10\n".getBytes());
        phone.flush();
        waitFor(() -> cursor.cursorPos.x != 960);
        assertEquals(960 - 2 * 12.1224f, cursor.cursorPos.x, 0.01f);
        // lines written together are all handled, not left in the reader until the next write
        phone.write("TD\nTU\n".getBytes());
        phone.flush();
        waitFor(() -> got.size() == 2);
        assertEquals("[DOWN, UP]", describe(got));

        // Pause closes the socket and unregisters the state receiver. Resume registers it again
        // even though Bluetooth is now off.
        app.controller.pause();
        assertNull(bt.socket);
        assertFalse(registered(bt));
        shadowOf(adapter).setEnabled(false);
        app.controller.resume();
        assertTrue(registered(bt));
        waitFor(() -> !bt.scheduled);

        // Bluetooth turning on while the activity is paused opens no server socket. Only the
        // resume does.
        shadowOf(adapter).setEnabled(true);
        app.controller.pause();
        bluetoothTurnedOn();
        app.idle(50);
        assertNull(bt.serverSocket);
        app.controller.resume();
        waitFor(() -> bt.serverSocket != null);
    }

    // Connection toasts follow one another; a pause keeps the showing one for its full time.
    @Test
    public void connectionToastsQueueAndKeepTheirTimeOverPause() throws Exception {
        // Holding the port makes the app's TCP bind fail, which produces the Wifi toast checked
        // below.
        ServerSocket taken = new ServerSocket(PORT);
        closeLater.add(taken);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("Settings_Remote_Cursor_TCP_Port", PORT).commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        app = AppHarness.start();
        String wifi = "Can't accept remote-control Wifi connections. Specified port is already in use."
                + " Please choose another one by clicking \"Remote control\" in the options menu";
        waitFor(() -> wifi.equals(toastText()));

        // Bluetooth switched off while the remote waits for a phone (the shadow socket's accept
        // only gives up when its thread is interrupted).
        BluetoothConnection bt = app.activity.inputHandler.bluetoothRemote;
        waitFor(() -> bt.serverSocket != null);
        shadowOf(adapter).setEnabled(false);
        bt.handlerThread.interrupt();
        // The Bluetooth failure toast waits in the queue behind the Wifi one that is showing.
        waitFor(() -> app.activity.toastManager.queue.size() == 1);

        // The Wifi toast is still up after 4000 + 8000 = 12000 ms of unpaused time, because the
        // 10000 ms paused do not count. It gives way by 12600 ms. The Bluetooth toast is then gone
        // after 5500 ms more.
        app.idle(4000);
        assertEquals(wifi, toastText());
        app.controller.pause();
        app.idle(10000);
        assertEquals(wifi, toastText());
        app.controller.resume();
        app.idle(8000);
        assertEquals(wifi, toastText());
        app.idle(600);
        assertEquals("Can't accept remote-control Bluetooth connections. Is Bluetooth enabled?", toastText());
        app.idle(5500);
        assertEquals(View.GONE, app.activity.toastManager.textView.getVisibility());
    }

    // ---- helpers ----

    /** Starts the app with the launcher facing the camera; returns what its page is handed. */
    private List<MotionEvent> startWithLauncher() {
        // The frame and the 100 ms idle let the launcher settle before its target angles are read.
        // The returned list is live: tests clear it and read it again.
        app = AppHarness.start();
        cursor = app.activity.inputHandler.virtualCursor;
        launcher = app.launcher();
        app.frame();
        app.idle(100);
        launcherYaw = launcher.projection.targetYaw;
        launcherPitch = launcher.projection.targetPitch;
        return launcher.framedWindow.geckoView.getSession().getPanZoomController().events;
    }

    /** A click on the launcher's page is the page's: the launcher does not turn to the cursor. */
    private void assertLauncherStays() {
        assertEquals(launcherYaw, launcher.projection.targetYaw, 0);
        assertEquals(launcherPitch, launcher.projection.targetPitch, 0);
    }

    private static String describe(List<MotionEvent> events) {
        List<String> out = new ArrayList<>();
        for (MotionEvent e : events) {
            // actionToString returns names such as "ACTION_DOWN". The prefix is stripped, so the
            // strings read "DOWN" and the like.
            String s = MotionEvent.actionToString(e.getAction()).replace("ACTION_", "");
            if (e.getButtonState() == MotionEvent.BUTTON_SECONDARY) s += " secondary";
            // A scroll is tagged by the sign of its vertical axis: a positive value gives " +",
            // anything else " -".
            if (e.getAction() == MotionEvent.ACTION_SCROLL) s += e.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0 ? " +" : " -";
            out.add(s);
        }
        return out.toString();
    }

    /** One frame of the scroll animation (Robolectric's frame clock is not System.nanoTime()). */
    private void scrollFrame() throws InterruptedException {
        // The 3 ms sleep makes System.nanoTime advance between calls, so each doFrame sees time
        // pass.
        Thread.sleep(3);
        cursor.scroller.doFrame(System.nanoTime());
    }

    /** A mouse event as the device sends it to the activity. */
    private void mouse(int action, float x, float y, int button, float wheel) throws Exception {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        c.setAxisValue(MotionEvent.AXIS_VSCROLL, wheel);
        long now = SystemClock.uptimeMillis();
        // The full obtain form sets the button state to the pressed button and the source to
        // SOURCE_MOUSE, as a real mouse would.
        MotionEvent e = MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[]{p},
                new MotionEvent.PointerCoords[]{c}, 0, button, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        // setActionButton is called reflectively because it is not part of the public SDK. It is
        // needed only for press and release events, which carry a button.
        if (button != 0) MotionEvent.class.getMethod("setActionButton", int.class).invoke(e, button);
        // The assertion requires the activity to consume every mouse event.
        assertTrue(app.activity.dispatchGenericMotionEvent(e));
    }

    /** A finger on the touchscreen, as the device sends it to the activity. */
    private void finger(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        // The short obtain form leaves the source unset, so it is set to touchscreen here. That
        // source is what makes the app treat the event as touchpad input.
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        assertTrue(app.activity.dispatchTouchEvent(e));
    }

    private boolean key(int action, int code, int repeat) {
        long now = SystemClock.uptimeMillis();
        // The fifth argument is the repeat count. The dispatch result is returned so tests can
        // check whether the app consumed the key.
        return app.activity.dispatchKeyEvent(new KeyEvent(now, now, action, code, repeat));
    }

    /** A headset button as the media session service hands it to the app's session. */
    private void mediaButton(int action, int code) throws Exception {
        MediaSession session = app.activity.inputHandler.mediaSession;
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code));
        // dispatchMediaButton is private, so it is reached by reflection. This hands the intent to
        // the session as if it came from the platform.
        Method dispatch = MediaSession.class.getDeclaredMethod("dispatchMediaButton",
                MediaSessionManager.RemoteUserInfo.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(session, new MediaSessionManager.RemoteUserInfo("android", 0, 1000), intent);
    }

    private void bluetoothTurnedOn() {
        // The broadcast reaches every registered state receiver. The 20 ms idle delivers it on the
        // main looper.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        app.idle(20);
    }

    private static boolean registered(BluetoothConnection bt) {
        // The receiver is matched by identity against the Bluetooth connection's stateReceiver.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver == bt.stateReceiver);
    }

    private String toastText() {
        View v = app.activity.toastManager.textView;
        // A hidden toast reads as "", so waits for a given text keep polling until that text is
        // actually shown.
        return v.getVisibility() == View.VISIBLE ? app.activity.toastManager.textView.getText().toString() : "";
    }

    /** Runs the app (main looper and the remote's own thread) until the condition holds. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds are tried, each giving 16 ms of app time and at least 4 ms of real
        // time for other threads. That allows 16 s of app time before the test fails.
        for (int i = 0; i < 1000; i++) {
            if (condition.getAsBoolean()) return;
            app.idle(16);
            Thread.sleep(4);
        }
        fail("condition not reached");
    }

    /** The phone side of the TCP remote on 127.0.0.1. */
    private class Phone {
        final Socket socket;
        final BufferedReader in;
        final PrintWriter out;

        Phone() throws Exception {
            Socket s = null;
            // Connecting is retried while the server is not yet listening, idling the app between
            // attempts. A failure on the 202nd attempt (i = 201) is thrown.
            for (int i = 0; s == null; i++) {
                try {
                    s = new Socket("127.0.0.1", PORT);
                } catch (java.net.ConnectException e) {
                    if (i > 200) throw e;
                    app.idle(16);
                    Thread.sleep(10);
                }
            }
            socket = s;
            closeLater.add(socket);
            // A 20 ms read timeout lets expect() idle the app between reads instead of blocking.
            socket.setSoTimeout(20);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Auto-flush is on, so each println reaches the app at once.
            out = new PrintWriter(socket.getOutputStream(), true);
        }

        void send(String line) {
            out.println(line);
        }

        /** Reads lines (running the app meanwhile) until this one comes. */
        void expect(String line) throws Exception {
            // Up to 500 reads are made, and each timeout idles the app 16 ms. An expected null
            // matches the end of the stream, meaning the app closed its side.
            for (int i = 0; i < 500; i++) {
                try {
                    String got = in.readLine();
                    if (line == null ? got == null : line.equals(got)) return;
                } catch (java.net.SocketTimeoutException e) {
                    app.idle(16);
                }
            }
            fail("phone did not get " + line);
        }
    }
}
