/*
 * Robolectric tests that start the whole activity through AppHarness and then play the page's side
 * of each window. A test sends strings on a view's port and checks what comes back: the scripts
 * the app posts on that port, the intents it starts, the preferences it saves and the windows it
 * adds to leftController. Each AppHarness.page call connects a new port, and the view's delegate
 * makes that port the one its replies go to, so a port's messages hold only what that one call
 * caused. The helpers find a window by a url its session loaded. Each test keeps its harness in
 * app so that stop() can shut it down.
 */
package com.garsanix.vr_desktop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.provider.Settings;

import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.vr_desktop.Applications.BrowserApplication;
import com.garsanix.vr_desktop.Applications.FileManagerApplication;
import com.garsanix.vr_desktop.Applications.LauncherApplication;
import com.garsanix.vr_desktop.Applications.PromptApplication;
import com.garsanix.vr_desktop.Applications.SettingsApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.cursor.VirtualCursor;
import app.gecko.helpers.GlDrawHelper;
import app.httpserver.ResourceRequestHandler;
import app.overlay.window.AndroidViewWindow;
import app.overlay.window.FrameBufferedWindow;
import app.overlay.window.ResizableWindow;
import app.overlay.window.ViewNode;
import app.overlay.window.WindowContainer;
import app.render.projection.PerspectiveProjection;

/** Expiry, launcher, welcome, prompts, settings, stereo and file manager. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationsTest {
    /**
     * Launch messages name a built-in app by its fully qualified class, so this prefix is joined
     * to a simple class name, as in APPS + "SettingsApplication".
     */
    private static final String APPS = "com.garsanix.vr_desktop.Applications.";

    /**
     * Set by each test as its first step; it stays null if a test throws before AppHarness.start
     * returns.
     */
    private AppHarness app;

    /** Stops the app even when a test fails, so the next one can bind the ports. */
    @After
    public void stop() throws Exception {
        // A test that failed before start has no harness to stop, so the null case is skipped.
        if (app != null) app.stop();
    }

    /** The page views (frame or content) of the windows in the group whose page loaded url. */
    private static List<AndroidViewWindow> windows(WindowContainer group, String url) {
        // Views are gathered in the order of the group's children and then of each window's inner
        // children, so one window can add more than one view.
        List<AndroidViewWindow> found = new ArrayList<>();
        for (ViewNode w : group.getChildren()) {
            // Only windowed children whose parent is still this group count, so a window that is
            // listed but attached elsewhere is passed over.
            if (!(w instanceof FrameBufferedWindow) || w.getParent() != group) continue;
            for (ViewNode c : ((FrameBufferedWindow) w).childGroup.children) {
                if (c instanceof AndroidViewWindow
                        && ((AndroidViewWindow) c).geckoView.session.loads.contains(url)) {
                    found.add((AndroidViewWindow) c);
                }
            }
        }
        return found;
    }

    /** The newest such window (the expiry check's own prompt stays behind the others). */
    private static AndroidViewWindow window(WindowContainer group, String url) {
        List<AndroidViewWindow> found = windows(group, url);
        // Returns null rather than throwing when nothing matches, so tests can assert that a
        // window is absent.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** The frame of the window holding view (fixedFrame etc. live there). */
    private static ResizableWindow frameOf(AndroidViewWindow view) {
        // The view's parent is the inner group of a FrameBufferedWindow, so two getParent steps
        // reach that window, and its first ResizableWindow child is the frame; the method returns
        // null when there is none.
        for (ViewNode c : ((FrameBufferedWindow) view.getParent().getParent()).childGroup.children) {
            if (c instanceof ResizableWindow) return (ResizableWindow) c;
        }
        return null;
    }

    private static List<String> scripts(WebExtension.Port port) {
        List<String> out = new ArrayList<>();
        // The view posts JSON objects keyed "script" from evaluateJs or "event" from sendEvent;
        // only the scripts are kept, in the order they were sent.
        for (JSONObject m : port.messages) {
            if (m.has("script")) out.add(m.optString("script"));
        }
        return out;
    }

    /** The one folder listing sent on the port: updateFilesList(`json`), the literal's escaping undone. */
    private static JSONObject listing(WebExtension.Port port) throws Exception {
        List<String> sent = scripts(port);
        // A second listing on the same port would mean the command was handled twice.
        assertEquals(1, sent.size());
        String script = sent.get(0);
        // The script itself is the failure message, so a wrong shape shows the whole text.
        assertTrue(script, script.startsWith("updateFilesList(`") && script.endsWith("`)"));
        // The prefix updateFilesList plus an open paren and a backtick is 17 characters and the
        // closing backtick and paren are 2. Backslashes were doubled for the template literal, so
        // the JSON escape \" arrives as \\" and is collapsed back to \" before parsing.
        return new JSONObject(script.substring(17, script.length() - 2).replace("\\\\", "\\"));
    }

    /**
     * Shorthand for sending from the page of a window rather than from a bare view.
     */
    private static WebExtension.Port page(AndroidViewWindow w, String msg) {
        return AppHarness.page(w.geckoView, msg);
    }

    // Expiry (the welcome prompt sits behind the expiry check, so it never shows now).
    @Test
    public void expiryPromptReplacesLauncherAndItsButtonOpensTheStore() throws Exception {
        app = AppHarness.start();
        MainActivity a = app.activity;
        // Start runs the expiry check, which builds the launcher but then detaches its window, so
        // the launcher object exists while nothing shows it.
        assertNotNull(a.launcherApp);
        assertNull(a.launcherApp.window.getParent());
        assertFalse(a.leftController.getChildren().contains(a.launcherApp.window));

        AndroidViewWindow prompt = window(a.leftController, PromptApplication.promptUrl);
        // "Prompt started" is what makes a prompt post its title, message and buttons.
        WebExtension.Port port = page(prompt, "Prompt started");
        assertEquals("document.title = `New version available!`", scripts(port).get(0));
        assertTrue(scripts(port).contains("createButtons(`OK`)"));
        // Reading with a default of true passes whether the flag is absent or stored as true;
        // either way it was never set to false, which fits the welcome prompt never running.
        assertTrue(GlDrawHelper.getBooleanPref("First launch", true));

        page(prompt, "Prompt: OK");
        // The OK button starts a view intent for the app's store page and then finishes the
        // activity.
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.garsanix.vr_desktop", store.getDataString());
        assertTrue(a.isFinishing());
    }

    // The page's ready message fills the launcher once; the clock tick shows HH:MM.
    @Test
    public void launcherAddsBuiltInEntriesOnceAndShowsTheClock() throws Exception {
        app = AppHarness.start();
        LauncherApplication launcher = app.launcher();
        MyGeckoView view = launcher.framedWindow.geckoView;

        // The first ready message posts eight addLauncherAction scripts. Entry 0 opens the file
        // manager by class, and entry 3 opens an asset page with its comma-separated options.
        List<String> entries = scripts(AppHarness.page(view, "Launcher initialized"));
        assertEquals(8, entries.size());
        assertTrue(entries.get(0).startsWith("addLauncherAction("));
        assertTrue(entries.get(0).endsWith("'Launch:" + APPS + "FileManagerApplication')"));
        assertTrue(entries.get(3).endsWith("'Launch:apps/white/index.html,fromAssets,mouseInput,fixedFrame,dimensions:400x640,scaleDimensions')"));
        // A repeat ready message posts nothing, so the entries are added only once per launcher.
        assertTrue(AppHarness.page(view, "Launcher initialized").messages.isEmpty());

        List<String> clock = scripts(AppHarness.page(view, "tickClock"));
        assertEquals(1, clock.size());
        // The pattern asks for two digits, a colon and two digits inside single quotes.
        assertTrue(clock.get(0), clock.get(0).matches("clockElement\\.textContent = '\\d\\d:\\d\\d';"));
    }

    // "Launch:<class>" opens Files, Settings and Browser beside the launcher.
    @Test
    public void launchOpensAppClassesFacingTheLauncher() throws Exception {
        app = AppHarness.start();
        MainActivity a = app.activity;
        LauncherApplication launcher = app.launcher();
        ShadowEnvironment.addExternalDir("sdcard"); // storage the file manager's permission check reads
        // New windows take the launcher's target direction, so a distinct yaw and pitch show where
        // each one opened.
        launcher.projection.setTarget(1, -.5f);
        MyGeckoView view = launcher.framedWindow.geckoView;

        String[][] cases = {
                {"FileManagerApplication", FileManagerApplication.FILE_MANAGER_URL},
                {"SettingsApplication", SettingsApplication.settingsPage},
                {"BrowserApplication", BrowserApplication.startPageUrl},
        };
        for (String[] c : cases) {
            AppHarness.page(view, "Launch:" + APPS + c[0]);
            AndroidViewWindow w = window(a.leftController, c[1]);
            assertNotNull(c[0], w);
            // Some apps are a ResizableWindow themselves while others are a view inside one, so
            // the target is read from whichever holds it.
            PerspectiveProjection target = (PerspectiveProjection) (w instanceof ResizableWindow
                    ? ((ResizableWindow) w).target : frameOf(w).target);
            // A delta of 0 requires the launcher's value to be copied exactly.
            assertEquals(c[0], 1f, target.targetYaw, 0f);
            assertEquals(c[0], -.5f, target.targetPitch, 0f);
        }
        // Settings is one shared window.
        int windows = a.leftController.getChildren().size();
        // A second launch of Settings must reuse the window held in SettingsApplication.instance,
        // so the child count stays the same.
        AppHarness.page(view, "Launch:" + APPS + "SettingsApplication");
        app.idle(100); // the move out of the old place is queued on the GL thread
        assertEquals(windows, a.leftController.getChildren().size());
    }

    // Asset pages with their options, and installed Android activities.
    @Test
    public void launchOpensAssetPagesWithOptionsAndAndroidActivities() throws Exception {
        app = AppHarness.start();
        MainActivity a = app.activity;
        LauncherApplication launcher = app.launcher();
        MyGeckoView view = launcher.framedWindow.geckoView;
        // assetUrl gives the url that an asset page's session loads, which is what window()
        // matches on.
        String white = ResourceRequestHandler.assetUrl("apps/white/index.html");
        String cube = ResourceRequestHandler.assetUrl("apps/the_cube/index.html");

        // Set before the launches, because scaleDimensions reads the density when a window is
        // created.
        MyGeckoView.setGlobalDisplayDensity(2f);
        // mouseInput sets the MOUSE pointer type and fixedFrame turns the frame's anchors off. The
        // env option splits only at the first colon after its name, so greeting gets "a:b".
        AppHarness.page(view, "Launch:apps/white/index.html,fromAssets,mouseInput,fixedFrame,dimensions:400x640,env:greeting:a:b");
        AndroidViewWindow fixed = window(a.leftController, white);
        assertEquals(VirtualCursor.PointerType.MOUSE, fixed.pointerType);
        assertFalse(frameOf(fixed).anchorsEnabled);
        assertEquals("a:b", a.mainController.resources.entries.get("greeting"));

        // scaleDimensions multiplies by the display density: 200x320 at 2 is the size of 400x640.
        AppHarness.page(view, "Launch:apps/the_cube/index.html,fromAssets,dimensions:200x320,scaleDimensions");
        AndroidViewWindow scaled = window(a.leftController, cube);
        // Without mouseInput or fixedFrame the defaults apply: a FINGER pointer and anchors on.
        assertEquals(VirtualCursor.PointerType.FINGER, scaled.pointerType);
        assertTrue(frameOf(scaled).anchorsEnabled);
        PerspectiveProjection one = (PerspectiveProjection) frameOf(fixed).target;
        PerspectiveProjection two = (PerspectiveProjection) frameOf(scaled).target;
        // With the density at 2, the window asked for at 200x320 with scaleDimensions ends up the
        // size of the fixed one, which asked for 400x640 and was not scaled.
        assertEquals(one.viewWidth, two.viewWidth);
        assertEquals(one.viewHeight, two.viewHeight);

        int windows = a.leftController.getChildren().size();
        // A launch that names a package and an activityName starts that Android activity with the
        // launcher category and adds no window.
        AppHarness.page(view, "Launch:com.example.app,activityName:com.example.app.Main");
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals("com.example.app.Main", started.getComponent().getClassName());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(windows, a.leftController.getChildren().size());
    }

    // A prompt shows title, message and buttons; the chosen button or a close reaches the listener.
    @Test
    public void promptReportsTheChosenButtonAndCancelOnClose() throws Exception {
        app = AppHarness.start();
        MainActivity a = app.activity;
        LauncherApplication launcher = app.launcher();
        // The prompt opens at the launcher's target, so these values are checked on it below.
        launcher.projection.setTarget(1, .5f);
        List<String> results = new ArrayList<>();

        PromptApplication.PromptOptions options = new PromptApplication.PromptOptions(a.mainController);
        options.title = "Pick";
        // A backtick and a dollar sign check the template-literal escaping: `one` must arrive as
        // \`one\` and $5 as \$5.
        options.message = "Choose `one` for $5";
        options.buttons.add("Yes");
        options.buttons.add("No");
        options.listener = results::add;
        PromptApplication.showPrompt(options, launcher);
        ResizableWindow prompt = (ResizableWindow) window(a.leftController, PromptApplication.promptUrl);
        assertEquals(1f, ((PerspectiveProjection) prompt.target).targetYaw, 0f);
        assertEquals(.5f, ((PerspectiveProjection) prompt.target).targetPitch, 0f);
        // The page gets four scripts in order: the title, the message, the buttons joined by ";"
        // and the button size.
        assertEquals(Arrays.asList("document.title = `Pick`", "setMessage(`Choose \\`one\\` for \\$5`)",
                "createButtons(`Yes;No`)", "setButtonsDimensions(100, 25)"),
                scripts(page(prompt, "Prompt started")));
        // Choosing a button hands its label to the listener and closes the prompt.
        page(prompt, "Prompt: No");
        assertEquals(Arrays.asList("No"), results);
        assertEquals(1, windows(a.leftController, PromptApplication.promptUrl).size()); // the expiry prompt

        // With no buttons given, the prompt adds a single OK button.
        PromptApplication.PromptOptions plain = new PromptApplication.PromptOptions(a.mainController);
        plain.listener = results::add;
        PromptApplication.showPrompt(plain, launcher);
        AndroidViewWindow second = window(a.leftController, PromptApplication.promptUrl);
        assertTrue(scripts(page(second, "Prompt started")).contains("createButton('OK')"));
        // Closing the window without choosing reports "Cancel" to the listener.
        page(second, "closeWindow");
        assertEquals(Arrays.asList("No", "Cancel"), results);
        assertEquals(1, windows(a.leftController, PromptApplication.promptUrl).size()); // the expiry prompt
    }

    private SettingsApplication openSettings() {
        // app.launcher() builds a fresh launcher before the launch, and start() cleared the shared
        // instance, so this returns the window opened here.
        AppHarness.page(app.launcher().framedWindow.geckoView, "Launch:" + APPS + "SettingsApplication");
        return SettingsApplication.instance;
    }

    // The page gets the stored values; each change is saved and applied.
    @Test
    public void settingsSendValuesAndApplyChanges() throws Exception {
        app = AppHarness.start();
        MainActivity a = app.activity;
        SettingsApplication settings = openSettings();
        MyGeckoView view = settings.framedWindow.geckoView;

        // "Settings started" posts six scripts in a fixed order; the scale is sent as the slider
        // position that matches the current density.
        assertEquals(Arrays.asList("updateSetting('VR: false')", "updateSetting('IPD: -0.1')",
                "updateSetting('Scale: " + settings.sliderFromScale(MyGeckoView.getGlobalDisplayDensity()) + "')",
                "updateSetting('VRLookingAround: true')", "updateSetting('DesktopLookingAround: false')",
                "updateSetting('Show settings')"),
                scripts(AppHarness.page(view, "Settings started")));

        // Each setting message is saved under its Settings_ key and applied to the running
        // controller at once.
        AppHarness.page(view, "IPD: 0.3");
        assertEquals(0.3f, GlDrawHelper.prefs.getFloat("Settings_IPD", 0), 0f);
        assertEquals(0.3f, a.mainController.ipd, 0f);

        AppHarness.page(view, "Scale: 0.5");
        // The slider value is converted by scaleFromSlider, and the result is both stored and made
        // the global density.
        float scale = SettingsApplication.scaleFromSlider(a, 0.5f);
        assertEquals(scale, GlDrawHelper.prefs.getFloat("Settings_Scale", 0), 0f);
        assertEquals(scale, MyGeckoView.getGlobalDisplayDensity(), 0f);

        AppHarness.page(view, "DesktopLookingAround: true");
        assertTrue(GlDrawHelper.prefs.getBoolean("Settings_DESKTOP_LookingAround", false));
        // In mono the desktop looking-around setting gives a scale of .7.
        assertEquals(.7f, a.mainController.lookingAroundScale, 0f);

        AppHarness.page(view, "VRLookingAround: false");
        assertFalse(GlDrawHelper.prefs.getBoolean("Settings_VR_LookingAround", true));
        assertEquals(.7f, a.mainController.lookingAroundScale, 0f); // mono still follows the desktop setting

        // With the connect-device flag off, "VR: true" switches at once without the prompt that
        // the next test covers.
        GlDrawHelper.saveBoolean("Should show connect input device dialog", false);
        AppHarness.page(view, "VR: true");
        assertTrue(GlDrawHelper.prefs.getBoolean("Settings_Stereo", false));
        assertTrue(a.mainController.stereo);
        // In stereo the VR looking-around setting applies, and since it was turned off the scale
        // is 0.
        assertEquals(0f, a.mainController.lookingAroundScale, 0f);
    }

    // Stereo without an input device asks first; its buttons switch to VR mode.
    @Test
    public void stereoAsksForAnInputDeviceThenEntersVrMode() throws Exception {
        app = AppHarness.start();
        MainActivity a = app.activity;
        MyGeckoView view = openSettings().framedWindow.geckoView;

        AppHarness.page(view, "VR: true");
        // With the flag at its default, stereo is not entered yet; the prompt asks about an input
        // device first.
        assertFalse(a.mainController.stereo);
        AndroidViewWindow prompt = window(a.leftController, PromptApplication.promptUrl);
        List<String> shown = scripts(page(prompt, "Prompt started"));
        assertEquals("document.title = `Connect Input Device`", shown.get(0));
        assertTrue(shown.contains("createButtons(`DON'T ASK AGAIN;OK`)"));

        // Cleared first so that the check below shows OK is what set it.
        PerspectiveProjection.pendingReset = false;
        page(prompt, "Prompt: OK");
        assertTrue(PerspectiveProjection.pendingReset); // projection limits redone for the new mode
        assertTrue(a.mainController.stereo);
        // Stereo uses these projection values and the IPD that the settings page reported, and the
        // VR looking-around default, true, gives .7.
        assertEquals(-2.412f, PerspectiveProjection.viewDistance, 0f);
        assertEquals(0.2412f, PerspectiveProjection.eyeSeparation, 0f);
        assertEquals(-0.1f, a.mainController.ipd, 0f);
        assertEquals(.7f, a.mainController.lookingAroundScale, 0f);

        AppHarness.page(view, "VR: false");
        assertFalse(a.mainController.stereo);
        // Mono uses these projection values and an IPD of 0.
        assertEquals(-49f, PerspectiveProjection.viewDistance, 0f);
        assertEquals(0f, PerspectiveProjection.eyeSeparation, 0f);
        assertEquals(0f, a.mainController.ipd, 0f);

        // OK asks again next time; "DON'T ASK AGAIN" clears the preference.
        AppHarness.page(view, "VR: true");
        // OK entered stereo but left the flag set, so the next switch shows the prompt again.
        prompt = window(a.leftController, PromptApplication.promptUrl);
        assertNotNull(prompt);
        page(prompt, "Prompt: DON'T ASK AGAIN");
        assertFalse(GlDrawHelper.prefs.getBoolean("Should show connect input device dialog", true));
        assertTrue(a.mainController.stereo);
        AppHarness.page(view, "VR: false");
        // With the flag cleared, the switch goes through directly and no new prompt window is
        // left.
        AppHarness.page(view, "VR: true");
        assertTrue(a.mainController.stereo);
        assertEquals(1, windows(a.leftController, PromptApplication.promptUrl).size()); // the expiry prompt
    }

    // Listings, opening files, unsupported files and unreadable folders.
    @Test
    public void fileManagerListsFoldersAndOpensFiles() throws Exception {
        app = AppHarness.start();
        MainActivity a = app.activity;
        ShadowEnvironment.addExternalDir("sdcard"); // storage the file manager's permission check reads
        AppHarness.page(app.launcher().framedWindow.geckoView, "Launch:" + APPS + "FileManagerApplication");
        ResizableWindow files = (ResizableWindow) window(a.leftController, FileManagerApplication.FILE_MANAGER_URL);
        assertNotNull(files);

        // The folders are made in reverse order so the listing must sort them; the three files
        // cover text, PDF and an unsupported type.
        File dir = Files.createTempDirectory("tapps").toFile();
        new File(dir, "b folder").mkdir();
        new File(dir, "a folder").mkdir();
        Files.write(new File(dir, "notes.txt").toPath(), "hi".getBytes());
        Files.write(new File(dir, "book.pdf").toPath(), "%PDF".getBytes());
        Files.write(new File(dir, "data.zzz").toPath(), "?".getBytes());

        // The first listing is of the manager's start folder, which is why only its shape is
        // checked.
        assertTrue(listing(page(files, "FileManager initialized")).has("folders"));

        // "Change path:" lists that folder with its absolute path, and folders and files come in
        // two separate lists, each sorted by name.
        JSONObject json = listing(page(files, "Change path: " + dir.getPath()));
        assertEquals(dir.getAbsolutePath(), json.getString("path"));
        assertEquals("[\"a folder\",\"b folder\"]", json.getJSONArray("folders").toString());
        assertEquals("[\"book.pdf\",\"data.zzz\",\"notes.txt\"]", json.getJSONArray("files").toString());

        // "Go up" lists the parent of the folder shown last.
        assertEquals(dir.getParent(), listing(page(files, "Go up")).getString("path"));

        page(files, "Open file: " + new File(dir, "notes.txt").getPath());
        // A text file opens in a new window that loads its file url.
        assertNotNull(window(a.leftController, "file://" + new File(dir, "notes.txt").getPath()));

        page(files, "Open file: " + new File(dir, "book.pdf").getPath()); // the viewer is copied on first use
        // The PDF viewer is copied into the app's asset cache, and a window opens on its index
        // page.
        File pdf = GlDrawHelper.getAssetCacheFile(a, "apps/pdf");
        assertTrue(new File(pdf, "index.html").isFile());
        assertNotNull(window(a.leftController, "file://" + pdf.getPath() + "/index.html"));
        // Robolectric lists nested assets as "web/garsanixMod.js" (a device lists "web"), so the
        // copy above misses the web folder; make it as the device's copy would.
        new File(pdf, "web").mkdirs();
        // Now that the web folder exists, the second open has a place to write the script that
        // gives the viewer the file's url.
        page(files, "Open file: " + new File(dir, "book.pdf").getPath());
        assertEquals("window.garsanixPdfUrl = 'file://" + new File(dir, "book.pdf").getPath() + "';",
                new String(Files.readAllBytes(new File(pdf, "web/garsanixMod.js").toPath())));

        // A file type the manager cannot open brings up a "Sorry!" prompt.
        page(files, "Open file: " + new File(dir, "data.zzz").getPath());
        AndroidViewWindow sorry = window(a.leftController, PromptApplication.promptUrl);
        assertEquals("document.title = `Sorry!`", scripts(page(sorry, "Prompt started")).get(0));
        page(sorry, "Prompt: OK");

        // A folder that cannot be read brings up a "No Can Do!" prompt.
        page(files, "Change path: " + new File(dir, "missing").getPath());
        AndroidViewWindow denied = window(a.leftController, PromptApplication.promptUrl);
        assertEquals("document.title = `No Can Do!`", scripts(page(denied, "Prompt started")).get(0));
    }

    // Without storage permission the file manager closes and asks for it.
    @Test
    public void fileManagerWithoutPermissionClosesAndAsksForIt() throws Exception {
        app = AppHarness.start();
        MainActivity a = app.activity;
        ShadowEnvironment.addExternalDir("sdcard");
        // Marks the all-files-access app op as errored for this app, so the file manager's
        // permission check fails.
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                a.getApplicationInfo().uid, a.getPackageName(), AppOpsManager.MODE_ERRORED);
        AppHarness.page(app.launcher().framedWindow.geckoView, "Launch:" + APPS + "FileManagerApplication");
        // The window is closed after a delay, so the looper is run long enough for that to happen.
        app.idle(300);
        assertTrue(windows(a.leftController, FileManagerApplication.FILE_MANAGER_URL).isEmpty());

        AndroidViewWindow prompt = window(a.leftController, PromptApplication.promptUrl);
        assertEquals("document.title = `Can't Use File Manager`", scripts(page(prompt, "Prompt started")).get(0));
        page(prompt, "Prompt: OK");
        // OK opens the all-files-access settings screen for this package.
        Intent ask = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, ask.getAction());
        assertEquals("package:com.garsanix.vr_desktop", ask.getDataString());
    }
}
