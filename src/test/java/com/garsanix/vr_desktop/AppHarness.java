package com.garsanix.vr_desktop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.browser_module.HardwareView;
import com.garsanix.vr_desktop.Applications.KeyboardApplication;
import com.garsanix.vr_desktop.Applications.LauncherApplication;

import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import app.cursor.VirtualCursor;
import app.overlay.window.FrameBufferedWindow;
import app.overlay.window.SceneBase;
import app.render.projection.Angles;
import app.render.projection.PerspectiveProjection;
import app.render.projection.PlanarPoint;
import app.vr.PoseProvider;
import app.vr.VrOverlay;
import app.vr.input.KeyboardInputController;
import app.vr.input.WindowEventListener;

/** Starts MainActivity as the device would, standing in for the GL thread that Robolectric lacks. */
public final class AppHarness {
    /**
     * Every GL call does nothing and returns null. A call whose return type is primitive would
     * throw a NullPointerException on unboxing.
     */
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[]{GL10.class}, (proxy, method, args) -> null);

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private AppHarness(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Builds MainActivity; its GL surface appears (1920x1080) once onCreate has built the overlay. */
    public static AppHarness start() {
        // a new process: preferences of this test's application, no settings window yet
        app.gecko.helpers.GlDrawHelper.prefs = null;
        // Robolectric keeps statics between tests in the same JVM, so state left over from the
        // last test is cleared here.
        com.garsanix.vr_desktop.Applications.SettingsApplication.instance = null;
        // Frames advance only as the looper's clock does. The 16 ms delay matches idle's step.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        final Application app = RuntimeEnvironment.getApplication();
        final Application.ActivityLifecycleCallbacks surface = new Application.ActivityLifecycleCallbacks() {
            // Runs after onCreate has built the overlay and before the activity starts, as a real
            // surface would appear.
            @Override public void onActivityPostCreated(Activity a, Bundle b) {
                HardwareView.HardwareRenderer renderer = renderer(((MainActivity) a).mainController);
                renderer.onSurfaceCreated(GL, null);
                renderer.onSurfaceChanged(GL, 1920, 1080);
            }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        };
        app.registerActivityLifecycleCallbacks(surface);
        AppHarness harness = new AppHarness(Robolectric.buildActivity(MainActivity.class).setup());
        // Unregistered here, so activities built later in the same test get no second surface.
        app.unregisterActivityLifecycleCallbacks(surface);
        // Lets work queued during setup run: 500 ms is 32 steps.
        harness.idle(500);
        return harness;
    }

    public static HardwareView.HardwareRenderer renderer(VrOverlay overlay) {
        // Each call makes a new renderer of the overlay's HardwareView; the cast requires
        // overlay.view to be one.
        return ((HardwareView) overlay.view).new HardwareRenderer();
    }

    /** Runs the main looper for the given time in frame-sized steps. */
    public void idle(long millis) {
        // Whole steps only: 100 ms runs 7 steps, 112 ms in all.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** One frame of the real renderer. */
    public void frame() {
        renderer(activity.mainController).onDrawFrame(GL);
    }

    /** Builds the launcher as startLauncher does before its expiry check removes it again. */
    public LauncherApplication launcher() {
        activity.launcherApp = new LauncherApplication(activity.mainController);
        activity.launcherApp.projection.setTarget(-activity.sceneGraph.offsetX, -activity.sceneGraph.offsetY);
        activity.leftController.addChild(activity.launcherApp.window);
        activity.wallpaper.tapListener = (x, y) -> activity.showLauncherAt(x, y);
        idle(100);
        return activity.launcherApp;
    }

    /** Builds the VR keyboard, hidden, as startLauncher does after its expiry check. */
    public KeyboardApplication keyboard() {
        KeyboardInputController keyboardInput = activity.mainController.keyboardInput;
        keyboardInput.keyboardState = activity.rightController;
        keyboardInput.keyboard = new KeyboardApplication(keyboardInput.app);
        keyboardInput.keyboardState.addChild(keyboardInput.keyboard.window);
        keyboardInput.keyboard.windowListener = new WindowEventListener(keyboardInput);
        keyboardInput.requestHide(null, 0);
        keyboardInput.transformSupplier = new PoseProvider(activity, keyboardInput);
        idle(100);
        return keyboardInput.keyboard;
    }

    /** Runs op with the scene's offsets applied, as a touch reaching the window sees them. */
    public static void inScene(MainActivity a, Runnable op) {
        // The camera rig's lock is taken first and the scene graph's inside it.
        a.cameraRig.runSynchronized(o -> a.sceneGraph.runSynchronized(o2 -> { op.run(); return true; }, null), null);
    }

    /** The direction of a pixel of the window. */
    public static Angles at(MainActivity a, FrameBufferedWindow w, float x, float y) {
        Angles out = new Angles();
        PlanarPoint in = new PlanarPoint();
        in.setXY(x, y);
        inScene(a, () -> w.projection.project(in, out));
        return out;
    }

    /** Puts the cursor where it points in the given direction. */
    public static void cursorTo(MainActivity a, Angles p) {
        SceneBase sprite = (SceneBase) a.inputHandler.cursor;
        // Maps yaw from [-maxYaw, maxYaw] onto [width, 0]. Yaw 0 gives width/2, and the sign flip
        // puts positive yaw on the left.
        float x = (p.yaw / -PerspectiveProjection.maxYaw() + 1) / 2 * sprite.width;
        // Pitch maxPitch gives the full height and 0 gives height/2. The pitch limit depends on
        // the camera's target yaw.
        float y = (p.pitch / PerspectiveProjection.maxPitch(sprite.camera.targetYaw) + 1) / 2 * sprite.height;
        a.inputHandler.virtualCursor.reset(x, y, true, true, false);
    }

    /** The cursor sends a hover every third tick. */
    public static void hover(VirtualCursor cursor) {
        for (int i = 0; i < 3; i++) cursor.tickTask.run();
    }

    /** Plays the page's side: the content script connects and sends a string. */
    public static WebExtension.Port page(MyGeckoView view, String message) {
        WebExtension.Port port = view.getSession().getWebExtensionController().connectNative("browser");
        // The returned port records in port.messages whatever the view sends back.
        port.pagePostMessage(message);
        return port;
    }

    public void stop() throws IOException {
        activity.httpServer.running = false;
        // Setting running to false alone leaves the socket bound; closing it frees the port for
        // the next test.
        if (activity.httpServer.serverSocket != null) activity.httpServer.serverSocket.close();
        // The HTTP server is stopped before the activity goes down.
        controller.pause().stop().destroy();
    }
}
