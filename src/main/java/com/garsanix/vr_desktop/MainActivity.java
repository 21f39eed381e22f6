/*
 * Sets up a stereo or mono desktop overlay and its lifecycle. onCreate caches preferences and
 * asset word lists in GlDrawHelper statics, forces immersive full-screen, and builds a scene tree
 * on a VrOverlay: sceneRoot holds cameraRig, which holds sceneGraph, which holds the wallpaper and
 * the left and right RootWindowGroups. Settings and overlay callbacks send stereo, IPD and
 * looking-around changes back into setVrMode and applyScaleSetting. The launcher is built later on
 * the render thread, once a static readiness flag is set; startLauncher links wallpaper taps to
 * showLauncherAt and places the keyboard in the right group. onPause and onResume stop and restart
 * the scene, remote cursor links and toast queue in reverse order of each other.
 */
package com.garsanix.vr_desktop;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.cursor.AssetWordSet;
import app.cursor.FrameScheduler;
import app.cursor.RemoteCursorController;
import app.cursor.ShaderProgram;
import app.cursor.TimedScheduler;
import app.cursor.ToastPresenter;
import app.cursor.TouchInput;
import app.vr.ActivityCallback;
import app.vr.OverlayHost;
import app.vr.OverlayListeners;
import app.vr.PoseProvider;
import app.vr.SurfaceBinder;
import app.vr.VrOverlay;
import app.vr.input.KeyboardInputController;
import app.vr.input.VrInputManager;
import app.vr.input.WindowEventListener;
import app.render.projection.PerspectiveProjection;
import app.httpserver.LocalHttpServer;
import app.httpserver.ResourceRequestHandler;
import app.overlay.window.GestureWindow;
import app.overlay.window.OffsetLayer;
import app.overlay.window.RootWindowGroup;
import app.overlay.window.Wallpaper360Window;
import app.overlay.window.WindowContainer;
import app.overlay.window.WindowGroup;
import app.gecko.helpers.GlDrawHelper;

import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.vr_desktop.Applications.KeyboardApplication;
import com.garsanix.vr_desktop.Applications.LauncherApplication;
import com.garsanix.vr_desktop.Applications.PromptApplication;
import com.garsanix.vr_desktop.Applications.SettingsApplication;
import com.garsanix.vr_desktop.Input.PointerEventsHandlingView;
import com.garsanix.vr_desktop.Input.RootLayout;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The public fields are set in onCreate or startLauncher and then read by callbacks, lifecycle
 * methods and static helpers that receive the activity.
 */
public class MainActivity extends Activity {
    /**
     * Request code checked in onActivityResult; no other request code is examined there.
     */
    private static final int REQUEST_ENABLE_BT = 2;

    /**
     * Created with this activity as context; onDestroy stops it by clearing its running flag and
     * closing its server socket.
     */
    public LocalHttpServer httpServer;

    /**
     * Holds the settings listener, stereo flag, IPD, toast presenter and keyboard controller;
     * almost every other object here is constructed against it.
     */
    public VrOverlay mainController;
    /**
     * Outer offset layer; setVrMode resets both of its offsets to zero, and the input manager
     * receives it along with sceneGraph.
     */
    public OffsetLayer cameraRig;
    /**
     * Inner layer under cameraRig; it parents the wallpaper and both controller groups.
     */
    public OffsetLayer sceneGraph;
    /**
     * Top of the scene tree; it draws nothing in its own overlay or underlay pass and receives
     * this activity's destroy, pause and resume calls.
     */
    public WindowContainer sceneRoot;
    public VrInputManager inputHandler;
    public RootWindowGroup leftController;
    public RootWindowGroup rightController;
    public RootLayout rootView;
    /**
     * Timed scheduler on the main looper, built with 15 * 1000L (15000) and false, and handed to
     * the overlay.
     */
    public FrameScheduler scheduler;

    /**
     * Declared as GestureWindow but assigned only a Wallpaper360Window, which is why onIpdChanged
     * can cast it.
     */
    public GestureWindow wallpaper;

    /**
     * Stays null until startLauncher runs on the render thread; showLauncherAt and the prompts use
     * it as their parent.
     */
    public LauncherApplication launcherApp;

    /**
     * Shared with the overlay; onPause and onResume toggle its paused flag and manage its posted
     * runnables.
     */
    public ToastPresenter toastManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        // Preferences are cached in a static, so a later activity in the same process reuses the
        // first instance's SharedPreferences.
        if (GlDrawHelper.prefs == null) {
            GlDrawHelper.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        // Word lists are loaded once per process; the null check on primaryDomainFilter also guards
        // domainFilter because both are assigned together.
        if (GlDrawHelper.primaryDomainFilter == null) {
            GlDrawHelper.primaryDomainFilter = new AssetWordSet(this, "AdServers.txt");

            // Several asset lists are merged into one set: the constructor loads the first file
            // and each loadWords call appends another.
            GlDrawHelper.domainFilter = new AssetWordSet(this, "PornBlocking/PornDomains.txt");
            GlDrawHelper.domainFilter.loadWords(this, "PornBlocking/PornSubdomains.txt");
            GlDrawHelper.domainFilter.loadWords(this, "PornBlocking/PornTumblr.txt");
            GlDrawHelper.domainFilter.loadWords(this, "PornBlocking/PornPages.txt");
        }

        final View decor = getWindow().getDecorView();
        // Sticky immersive full-screen hides the status and navigation bars while the layout keeps
        // its stable size.
        decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // The same flags are applied again whenever system UI visibility changes, so bars that the
        // user reveals are hidden again.
        decor.setOnSystemUiVisibilityChangeListener(visibility -> decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
        // Setting FLAG_ALT_FOCUSABLE_IM without FLAG_NOT_FOCUSABLE tells the platform that this
        // window does not need to interact with an input method.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        scheduler = new TimedScheduler(getMainLooper(), 15 * 1000L, false);

        rootView = findViewById(R.id.rootLayout);
        // The overlay must exist before the settings listener, the scene groups and the input
        // manager, because each of them takes it.
        mainController = new VrOverlay(this, rootView, scheduler);
        // Settings callbacks; the stereo callback can hold back the mode switch until the user
        // answers a prompt.
        mainController.settings = new SettingsApplication.SettingsListener() {

            @Override
            public void onDensityChanged(float density) {
                MyGeckoView.setGlobalDisplayDensity(density);
            }

            @Override
            public void onIpdChanged(float ipd) {
                // The wallpaper is flagged for redraw so that it is painted again after the IPD
                // change.
                mainController.setIpd(ipd);
                ((Wallpaper360Window) wallpaper).needsRedraw = true;
            }

            @Override
            public void onStereoChanged(boolean stereo) {
                // The prompt appears only when stereo is being turned on, the preference still
                // allows it, no mouse is connected, and neither the Wi-Fi nor the Bluetooth remote
                // has a connected socket. For example, switching to stereo with a mouse attached
                // goes straight to setStereo.
                if (stereo && GlDrawHelper.getBooleanPref("Should show connect input device dialog", true)
                        && !TouchInput.mouseConnected
                        && !(inputHandler.wifiRemote.socket != null
                                && inputHandler.wifiRemote.socket.isConnected())
                        && !(inputHandler.bluetoothRemote.socket != null
                                && inputHandler.bluetoothRemote.socket.isConnected())) {
                    final PromptApplication.PromptOptions options = new PromptApplication.PromptOptions(mainController);
                    options.title = "Connect Input Device";
                    options.message = "<style>#messageText { text-align: justify; }</style>" +
                            "Welcome to the VR MODE! In order to make the most out of this experience, please:" +
                            "<ul>" +
                            "  <li>Make sure you have attached a mouse to the device. Or,</li>" +
                            "  <li>Connect to this device using another phone running " +
                            "<a href='https://play.google.com/store/apps/details?id=com.garsanix.vrbrowser.remote' target='_blank'>" +
                            "GarsaNix VR Browser Remote" +
                            "</a>.</li>" +
                            "</ul>" +
                            "We'll be adding the option to use the gyroscope sensor soon if Allah wills." +
                            "<p>PS: don't forget to adjust the IPD and the scale as well. Also, make sure screen auto-brightness is turned off.</p>";
                    options.buttons.add("DON'T ASK AGAIN");
                    options.buttons.add("OK");
                    options.width = 420;
                    options.height = 420;
                    options.buttonWidth = 170;
                    options.buttonHeight = 25;
                    // Stereo is not applied on this path; onPromptButton turns it on whichever
                    // button is pressed.
                    options.listener = this::onPromptButton;
                    PromptApplication.showPrompt(options, launcherApp);
                    // Returning here leaves the mode unchanged until the prompt is answered.
                    return;
                }

                mainController.setStereo(stereo);

                // The scale reads mainController.stereo, so it must run after setStereo.
                applyScaleSetting();
            }

            public void onPromptButton(String button) {
                // Only this label stores the opt-out; any other button just continues into stereo.
                if (button.equals("DON'T ASK AGAIN")) {
                    GlDrawHelper.saveBoolean("Should show connect input device dialog", false);
                }

                mainController.setStereo(true);

                applyScaleSetting();
            }

            @Override
            public void onVrLookingAroundChanged(boolean vrLookingAround) {
                // Either looking-around toggle recomputes the scale for the current mode; the new
                // value is read again from settings rather than from the argument.
                refreshScale(MainActivity.this);
            }

            @Override
            public void onDesktopLookingAroundChanged(boolean nonVrLookingAround) {
                refreshScale(MainActivity.this);
            }
        };

        // Writes -0.1 to Settings_IPD only when the key is absent, so a value the user has set is
        // never overwritten.
        if (!GlDrawHelper.prefs.contains("Settings_IPD")) {
            GlDrawHelper.saveFloat("Settings_IPD", -0.1f);
        }
        mainController.setIpd(SettingsApplication.getIPD());

        // Anonymous group that returns false from both the overlay and underlay passes.
        sceneRoot = new WindowGroup(mainController) {
            @Override
            public boolean drawOverlay(ShaderProgram shader) {
                return false;
            }

            @Override
            public boolean drawUnderlay(ShaderProgram shader) {
                return false;
            }
        };
        mainController.scene = sceneRoot;

        // Nesting order: sceneRoot holds cameraRig, which holds sceneGraph at index 0.
        cameraRig = new OffsetLayer(mainController);
        sceneRoot.addChild(cameraRig);

        sceneGraph = new OffsetLayer(mainController);
        // Shifts the whole scene horizontally; startLauncher reads these offsets to aim the
        // launcher.
        sceneGraph.offsetX = 180;
        sceneGraph.offsetY = 0;
        cameraRig.insertChild(sceneGraph, 0, true);

        // Left group draws its children during the underlay pass and returns false from drawToBuffer
        // after the normal draw.
        leftController = new RootWindowGroup(mainController) {
            @Override
            public boolean drawUnderlay(ShaderProgram shader) {
                drawChildren(shader, false);
                return false;
            }

            @Override
            public boolean drawToBuffer() {
                super.drawToBuffer();
                return false;
            }
        };
        // The right group draws in the default way; startLauncher makes it the keyboard's parent.
        rightController = new RootWindowGroup(mainController);
        sceneGraph.addChild(leftController);
        sceneGraph.addChild(rightController);

        final FrameLayout toastLayout = rootView.findViewById(R.id.toastLayout);
        toastManager = new ToastPresenter(
                toastLayout,
                new OverlayHost(this, toastLayout)
        );
        mainController.toastManager = toastManager;

        // The input manager needs sceneGraph, cameraRig and the overlay, which already has its
        // toast presenter; DeviceBindingImpl only carries this activity.
        inputHandler = new VrInputManager(mainController, sceneGraph, cameraRig,
                new DeviceBindingImpl(this));
        // The root layout and the pointer view both forward their events to the same input
        // manager.
        rootView.setInputManager(inputHandler);
        PointerEventsHandlingView pointerView = findViewById(R.id.pointerEventsHandlingView);
        pointerView.setInputManager(inputHandler);
        wallpaper = new Wallpaper360Window(mainController, sceneGraph, new ActivityCallback(this));
        // Inserted at index 0 after both groups were added, so the wallpaper comes before them in
        // sceneGraph's child order.
        sceneGraph.insertChild(wallpaper, 0, false);
        // The initial mode comes from saved settings; setVrMode uses inputHandler, cameraRig and
        // wallpaper, so it can only run once they exist.
        mainController.setStereo(SettingsApplication.isStereo());
        setVrMode(mainController.stereo);

        // Must follow setStereo so that the scale matches the restored mode.
        applyScaleSetting();

        mainController.listeners.add(new VrOverlay.OverlayCallback() {
            @Override
            public void onAttached() {
                // Registration follows attach and draw: drawing adds this callback to
                // OverlayListeners and attaching removes it.
                OverlayListeners.removeListener(this);
            }

            @Override
            public void onDraw() {
                OverlayListeners.addListener(this);
            }

            @Override
            public void onExpandChanged(boolean expanded) {
                // yawScale is assigned first, and pitchScale is derived from that yaw limit.
                PerspectiveProjection.pitchScale = PerspectiveProjection.maxPitch(
                        PerspectiveProjection.yawScale = PerspectiveProjection.maxYaw());
                // Marks a pending reset once the new yaw and pitch limits are in place.
                PerspectiveProjection.pendingReset = true;
            }

            @Override
            public void onStereoChanged(boolean stereo) {
                // Overlay stereo changes run setVrMode again, which updates view distance, eye
                // separation, the cursor, the IPD and wallpaper dragging.
                applyVrMode(MainActivity.this, stereo);
            }
        });

        httpServer = new LocalHttpServer(this);
        // The request resolver serves from the overlay's resources.
        httpServer.resolver = new ResourceRequestHandler(this, mainController.resources, new SurfaceBinder(this));

        MyGeckoView.initialize(this);

        // Polls on the render thread until the launcher can be started.
        final Runnable launcherRunnable = new Runnable() {
            @Override
            public void run() {
                if (GlDrawHelper.messagingExtensionReady) {
                    startLauncher(MainActivity.this);
                } else {
                    VrOverlay.renderer.post(this, "MainActivity startLauncher");
                }
            }
        };
        // Reposts itself on the render thread until messagingExtensionReady is true, so startLauncher runs
        // once, on that thread.
        VrOverlay.renderer.post(launcherRunnable, "MainActivity startLauncher");
    }

    /**
     * Expects onCreate to have built mainController, sceneGraph, both controller groups and
     * wallpaper.
     */
    public static void startLauncher(MainActivity activity) {
        // With sceneGraph at offsetX 180 and offsetY 0, the launcher projection is aimed at (-180,
        // 0), the negated scene offset.
        activity.launcherApp = new LauncherApplication(activity.mainController);
        activity.launcherApp.projection.setTarget(
                -activity.sceneGraph.offsetX,
                -activity.sceneGraph.offsetY
        );
        // The left group draws the launcher window in its underlay pass.
        activity.leftController.addChild(activity.launcherApp.window);
        // Each wallpaper tap reopens the launcher at the tapped yaw and pitch.
        activity.wallpaper.tapListener = (x, y) -> activity.showLauncherAt(x, y);

        try {
            // Once the current time is after a fixed parsed date, a prompt replaces the launcher;
            // its OK button opens a market URI with ACTION_VIEW and finishes the activity.
            final Date expiryDate = new SimpleDateFormat("dd/MM/yyyy").parse("18/10/2021");
            final Date currentDate = new Date();
            if (currentDate.after(expiryDate)) {
                final PromptApplication.PromptOptions options = new PromptApplication.PromptOptions(activity.mainController);
                options.title = "New version available!";
                options.message = "<style>#messageText { text-align: justify; }</style>" +
                        "A new version of GarsaNix Desktop should have been released by now. Please update" +
                        "to continue using the application. Click ok to go to Google Play for the update.";
                options.buttons.add("OK");
                options.width = 420;
                options.height = 240;
                options.buttonWidth = 170;
                options.buttonHeight = 25;
                options.listener = text -> {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.garsanix.vr_desktop"));
                    activity.startActivity(intent);
                    activity.finish();
                };
                PromptApplication.showPrompt(options, activity.launcherApp);
                // The launcher window is removed so only the prompt remains, and the return skips
                // the welcome prompt and the keyboard setup.
                activity.leftController.removeChild(activity.launcherApp.window);
                return;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (GlDrawHelper.getBooleanPref("First launch", true)) {
            // The flag is cleared before the prompt is shown, so the welcome appears at most once
            // even if the prompt is never dismissed.
            GlDrawHelper.saveBoolean("First launch", false);

            final PromptApplication.PromptOptions options = new PromptApplication.PromptOptions(activity.mainController);
            options.title = "Welcome to GarsaNix Desktop!";
            options.message = "<style>#messageText { text-align: justify; }</style>" +
                    "<p>Welcome to GarsaNix Desktop!</p>" +
                    "<p>While we at GarsaNix have been using GarsaNix Desktop on daily basis for a long time, " +
                    "please bear in mind that this application is still being developed. We plan to " +
                    "release an update every 2-4 weeks, with new features and less bugs.</p>" +
                    "<p>We hope you stick with us, we still have much more to show you.</p>" +
                    "<p>PS: please use the screen like a touch pad.</p>";
            options.width = 420;
            options.height = 390;
            options.buttonWidth = 170;
            options.buttonHeight = 25;
            PromptApplication.showPrompt(options, activity.launcherApp);
        }

        // The keyboard lives in the right group; it is created only when missing and is then asked
        // to hide right away.
        final KeyboardInputController keyboardInput = activity.mainController.keyboardInput;
        keyboardInput.keyboardState = activity.rightController;
        if (keyboardInput.keyboard == null) {
            if (keyboardInput.keyboard == null) {
                keyboardInput.keyboard = new KeyboardApplication(keyboardInput.app);
                keyboardInput.keyboardState.addChild(keyboardInput.keyboard.window);
                keyboardInput.keyboard.windowListener = new WindowEventListener(keyboardInput);
            }
            keyboardInput.requestHide(null, 0);
        }
        keyboardInput.transformSupplier = new PoseProvider(activity, keyboardInput);

        PerspectiveProjection.maxPitch(PerspectiveProjection.maxYaw());
    }

    @Override
    public void onDestroy() {
        // The scene is torn down first; the server is then stopped and a failure to close its
        // socket is only logged.
        sceneRoot.onDestroy();
        httpServer.running = false;
        try {
            httpServer.serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for REQUEST_ENABLE_BT are examined.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                // Bluetooth is on: BluetoothConnection's state receiver connects; other result
                // codes are ignored.
            }
        }
    }

    @Override
    public void onPause() {
        // Pausing reverses resuming: the scene pauses first here and resumes last in onResume.
        sceneRoot.onPause();

        final RemoteCursorController remoteController = inputHandler.wifiRemote;
        // An active Wi-Fi remote is disconnected here; onResume reconnects it if it is still
        // marked active.
        if (remoteController.active) {
            remoteController.disconnect(false);
        }
        // The per-frame dispatch task is removed; onResume posts it again.
        remoteController.scheduler.remove(remoteController.frameTask);
        inputHandler.bluetoothRemote.unregister();
        inputHandler.virtualCursor.scroller.stop();

        // The paused flag and the removed showNext callback stop the toast chain; a delayed show
        // still running is completed now and its pending post is cancelled.
        toastManager.paused = true;
        toastManager.container.removeCallbacks(toastManager.showNext);
        final ToastPresenter.DelayedShow pendingToast = toastManager.delayedShow;
        if (pendingToast.running) {
            pendingToast.run();
            toastManager.container.removeCallbacks(toastManager.delayedShow);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        toastManager.paused = false;
        if (toastManager.scheduled) {
            // The hide timer was cancelled in onPause, so a toast still showing gets its full
            // hideDelay again. Removed first so a chain already posted (before the first resume)
            // is not doubled.
            toastManager.container.removeCallbacks(toastManager.showNext);
            toastManager.container.postDelayed(toastManager.showNext, toastManager.nextDelay);
        }

        final RemoteCursorController remoteController = inputHandler.wifiRemote;
        if (remoteController.active) {
            // A remote that was active before the pause asks to reconnect.
            remoteController.requestConnect();
        }
        remoteController.scheduler.post(remoteController.frameTask, "Dispatch remote cursor events each frame");
        inputHandler.bluetoothRemote.register();
        sceneRoot.onResume();
    }

    /**
     * Back presses are consumed with no action, so the default finish never happens.
     */
    @Override
    public void onBackPressed() {}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The in-scene key handler gets the event first; the platform handles it only when the
        // handler returns false.
        return inputHandler.keyHandler.handleKeyEvent(event.getAction(), event.getKeyCode(), event.getRepeatCount(),
                event.isCtrlPressed(), event.isShiftPressed(), false) || super.dispatchKeyEvent(event);
    }

    @Override
    public Resources.Theme getTheme() {
        // Each theme request forces the display metrics to 160 dpi with scaledDensity 1, so
        // resources scale at the medium-density baseline.
        getResources().getDisplayMetrics().scaledDensity = 1f;
        getResources().getDisplayMetrics().densityDpi = 160;
        return super.getTheme();
    }

    /**
     * Called from onCreate and from the overlay's stereo callback to apply projection, cursor, IPD
     * and drag settings for a mode.
     */
    public final void setVrMode(boolean vrMode) {
        // Stereo uses a view distance of -2.412 and an eye separation of 0.2412; mono uses -49 and
        // 0.
        PerspectiveProjection.viewDistance = vrMode ? -2.412f : -49;
        PerspectiveProjection.eyeSeparation = vrMode ? 0.2412f : 0;
        // Centres the cursor in one eye: for an eye 960 wide and a height of 1080 it lands at
        // (480, 540).
        inputHandler.virtualCursor.reset(mainController.getEyeWidth() / 2, mainController.height / 2, true, true, false);
        // Camera offsets are reset so that every mode switch starts from zero.
        cameraRig.offsetX = 0;
        cameraRig.offsetY = 0;
        // The IPD applies only in stereo; mono uses zero.
        mainController.setIpd(vrMode ? SettingsApplication.getIPD() : 0);

        // The wallpaper can be dragged only in stereo.
        wallpaper.dragEnabled = vrMode;
    }

    /**
     * lookingAroundScale is 0.7 when looking around is enabled for the current mode and 0 otherwise.
     */
    public final void applyScaleSetting() {
        final float scale;
        // For example, stereo with VR looking around on gives 0.7, and desktop mode with desktop
        // looking around off gives 0.
        if (mainController.stereo) {
            scale = SettingsApplication.isVrLookingAround() ? .7f : 0f;
        } else {
            scale = SettingsApplication.isDesktopLookingAround() ? .7f : 0f;
        }
        mainController.lookingAroundScale = scale;
    }

    /**
     * Arguments come from wallpaper taps as yaw and pitch and are applied as the launcher's
     * target view.
     */
    public void showLauncherAt(float yaw, float pitch) {
        // The target is set before updateView so the view is computed from the tapped yaw and
        // pitch.
        final PerspectiveProjection projection = launcherApp.projection;
        projection.targetYaw = yaw;
        projection.targetPitch = pitch;
        projection.updateView();

        // The window is shown, made touchable and marked dirty before refresh, so it is repainted
        // with its new view.
        launcherApp.window.setVisible(true);
        launcherApp.window.setTouchEnabled(true);

        launcherApp.window.dirty = true;
        launcherApp.refresh();
    }

    /**
     * Static wrapper used by the looking-around settings callbacks.
     */
    public static void refreshScale(final MainActivity activity) {
        activity.applyScaleSetting();
    }

    /**
     * Static wrapper used by the overlay's stereo callback.
     */
    public static void applyVrMode(final MainActivity activity, final boolean stereo) {
        activity.setVrMode(stereo);
    }

    /**
     * Binding passed to the input manager; it holds only this activity reference.
     */
    public static class DeviceBindingImpl implements VrInputManager.DeviceBinding {
        public final MainActivity mainActivity;

        public DeviceBindingImpl(MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }
    }
}
