package com.garsanix.vr_desktop;

import static com.garsanix.vr_desktop.AppHarness.at;
import static com.garsanix.vr_desktop.AppHarness.cursorTo;
import static com.garsanix.vr_desktop.AppHarness.hover;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import app.gecko.helpers.GlDrawHelper;
import app.overlay.window.AndroidViewWindow;
import app.overlay.window.FrameBufferedWindow;
import app.overlay.window.SceneBase;
import app.render.projection.Angles;
import app.render.projection.PerspectiveProjection;
import app.vr.input.KeyboardInputController;

import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.vr_desktop.Applications.BrowserApplication;
import com.garsanix.vr_desktop.Applications.KeyboardApplication;
import com.garsanix.vr_desktop.Applications.LauncherApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebRequestError;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The browser, adult-site blocking, the VR keyboard and the local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

    // ---- browser ----

    @Test
    public void browserLoadsSearchesNavigatesAndShowsButtonStates() throws Exception {
        // Each test starts its own app, and the matching stop() in finally runs even when an
        // assertion throws.
        AppHarness app = AppHarness.start();
        try {
            BrowserApplication browser = openBrowser(app, app.launcher());
            GeckoSession page = contentView(browser).getSession();
            // Opening the browser loads exactly one URL, the start page.
            assertEquals(List.of(BrowserApplication.startPageUrl), page.loads);

            // AppHarness.page hands back the port of the frame view's page after that page has
            // posted the given message.
            WebExtension.Port frame = AppHarness.page(browser.frameWindow.geckoView, "Start drawing frame");
            assertTrue(scripts(frame).get(0).startsWith("document.getElementById('extraUiContainer').innerHTML = `<style>"));

            frame.pagePostMessage("Load URL: cat videos");
            frame.pagePostMessage("Load URL: example.net");
            assertEquals(List.of(BrowserApplication.startPageUrl, "https://google.com/search?q=cat+videos", "http://example.net"), page.loads);
            // The first step away from the start page purges it from history.
            assertEquals(List.of("https://google.com/search?q=cat+videos", "http://example.net"), page.history);
            // lastWith picks the last matching script, so these asserts check the state left after
            // the second load, not after the first.
            List<String> sent = scripts(frame);
            assertEquals("document.getElementById('urlText').value = `http://example.net`", lastWith(sent, "urlText"));
            assertEquals("document.getElementById('backwardButton').removeAttribute('disabled')", lastWith(sent, "backwardButton"));
            assertEquals("document.getElementById('forwardButton').setAttribute('disabled', '')", lastWith(sent, "forwardButton"));
            assertTrue(sent.contains("document.getElementById('reloadButton').removeAttribute('disabled')"));
            // The expected text includes the exact run of spaces in the script, because contains()
            // compares it literally.
            assertTrue(lastWith(sent, "stopButton").contains("'stopButton').style.display =         'none'"));
            assertFalse(browser.loading);

            // With the start page purged, going back from example.net reaches the search page,
            // which has nothing behind it. So canGoBack turns false and the forward button is
            // enabled.
            frame.pagePostMessage("Go backward");
            assertEquals("https://google.com/search?q=cat+videos", last(page.loads));
            assertEquals("document.getElementById('forwardButton').removeAttribute('disabled')", lastWith(scripts(frame), "forwardButton"));
            assertFalse(browser.canGoBack);
            frame.pagePostMessage("Go forward");
            frame.pagePostMessage("Reload");
            frame.pagePostMessage("Stop");
            // Loads 0 to 2 are the start page and the two typed URLs. After those, back loads the
            // search page, forward loads example.net and reload loads example.net again. Stop adds
            // no load, which is why the tail holds exactly three entries.
            assertEquals(List.of("https://google.com/search?q=cat+videos", "http://example.net", "http://example.net"),
                    page.loads.subList(3, page.loads.size()));
        } finally {
            app.stop();
        }
    }

    @Test
    public void browserOpensMarketLinksOutsideAndBlockedSitesAsTheBlockedPage() throws Exception {
        AppHarness app = AppHarness.start();
        try {
            BrowserApplication browser = openBrowser(app, app.launcher());
            GeckoSession page = contentView(browser).getSession();
            WebExtension.Port frame = AppHarness.page(browser.frameWindow.geckoView, "Start drawing frame");
            // The blocked page is served by the app's own HTTP server on port 24012.
            String blockedPage = "http://localhost:24012/assets/PornBlocking/PornSiteBlocked.html";

            // A market: link is handed to Android as an ACTION_VIEW intent instead of being
            // loaded, so the session still holds only the start page.
            frame.pagePostMessage("Load URL: market://details?id=some.app");
            Intent market = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertEquals("market://details?id=some.app", market.getDataString());
            assertEquals(1, page.loads.size());

            // Typed in the URL bar
            frame.pagePostMessage("Load URL: www.adult.example");
            // A blocked host loads the blocked page and empties the URL bar, so the blocked
            // address is not shown.
            assertEquals(blockedPage, last(page.loads));
            assertEquals("document.getElementById('urlText').value = ``", lastWith(scripts(frame), "urlText"));
            // Followed from inside a page: the engine asks the navigation delegate first.
            page.loadUri("https://blocked-site.test/a");
            page.loadUri("market://details?id=other.app");
            assertEquals(List.of(BrowserApplication.startPageUrl, blockedPage, blockedPage), page.loads);
            assertEquals("market://details?id=other.app", shadowOf(app.activity).getNextStartedActivity().getDataString());
        } finally {
            app.stop();
        }
    }

    @Test
    public void browserPageEventsTitleLoadErrorPopUpAndFullScreen() throws Exception {
        AppHarness app = AppHarness.start();
        try {
            BrowserApplication browser = openBrowser(app, app.launcher());
            MyGeckoView content = contentView(browser);
            GeckoSession page = content.getSession();
            WebExtension.Port frame = AppHarness.page(browser.frameWindow.geckoView, "Start drawing frame");

            // Title: waits for the frame to start drawing
            contentDelegate(page).onTitleChange(page, "Kittens");
            // Right after the title change nothing has been posted yet; the title script only
            // shows up once the app has idled.
            assertFalse(scripts(frame).contains("document.getElementById('titleBar').textContent = `Kittens`"));
            app.idle(400);
            assertTrue(scripts(frame).contains("document.getElementById('titleBar').textContent = `Kittens`"));
            contentDelegate(page).onTitleChange(page, "Use `npm` for $5 \\o/");
            // Backticks, dollar signs and backslashes are escaped so the title can sit inside a
            // JavaScript template literal. "`npm`" becomes "\`npm\`", "$5" becomes "\$5" and "\o/"
            // becomes "\\o/".
            assertEquals("document.getElementById('titleBar').textContent = `Use \\`npm\\` for \\$5 \\\\o/`", lastWith(scripts(frame), "titleBar"));

            // Load error: the error page from errorTemplate.html, and the content starts drawing
            String[] errorPage = new String[1];
            // onLoadError returns a result whose accept callback receives the error page as a
            // data: URI. The one-element array lets the lambda hand that value out.
            page.getNavigationDelegate().onLoadError(page, "http://nowhere.invalid", new WebRequestError(37, 3))
                    .accept(html -> errorPage[0] = html);
            assertTrue(errorPage[0], errorPage[0].startsWith("data:text/html,<!DOCTYPE html>"));
            assertTrue(errorPage[0], errorPage[0].contains("<p>ERROR_CATEGORY_NETWORK<br>ERROR_UNKNOWN_HOST</p>"));
            // After a short idle the content window is marked as having started drawing, even
            // though the load failed.
            app.idle(300);
            assertTrue(((AndroidViewWindow) browser.content).drawStarted);

            // Pop-up: a new browser window beside this one, its session handed to the engine unloaded
            int sessions = GeckoSession.sessions.size();
            int windows = browser.getController().getParent().getChildren().size();
            GeckoSession[] popUp = new GeckoSession[1];
            page.getNavigationDelegate().onNewSession(page, "http://example.net/popup").accept(s -> popUp[0] = s);
            assertTrue(GeckoSession.sessions.indexOf(popUp[0]) >= sessions);
            assertTrue(popUp[0].loads.isEmpty());
            assertEquals(windows + 1, browser.getController().getParent().getChildren().size());

            // Full screen: from the frame's button, then from the page
            WebExtension.Port contentPort = AppHarness.page(content, "Page started"); // the page connects
            frame.pagePostMessage("Page started");
            assertTrue(events(frame).contains("EnableFullscreenButton"));
            // Full screen changes the frame's viewport width, and leaving it restores the same
            // width. Leaving also asks the page to run document.exitFullscreen().
            int width = browser.frameWindow.viewport.currentWidth;
            frame.pagePostMessage("fullScreenButtonPressed");
            assertTrue(browser.isFullscreen);
            assertNotEquals(width, browser.frameWindow.viewport.currentWidth);
            frame.pagePostMessage("fullScreenButtonPressed");
            assertFalse(browser.isFullscreen);
            assertEquals(width, browser.frameWindow.viewport.currentWidth);
            assertTrue(scripts(contentPort).contains("document.exitFullscreen()"));
            // The engine's own full-screen callbacks set and clear the same isFullscreen flag that
            // the button uses.
            contentDelegate(page).onFullScreen(page, true);
            assertTrue(browser.isFullscreen);
            contentDelegate(page).onFullScreen(page, false);
            assertFalse(browser.isFullscreen);
        } finally {
            app.stop();
        }
    }

    // ---- adult-site blocking ----

    @Test
    public void blockedUrlsComeFromTheAssetListsAndAdultTopLevelDomains() throws Exception {
        // Both filters are static fields, so they outlive earlier tests in the same JVM unless
        // they are cleared here.
        GlDrawHelper.primaryDomainFilter = null; // a new process: MainActivity loads the lists
        GlDrawHelper.domainFilter = null;
        AppHarness app = AppHarness.start();
        try {
            assertTrue(GlDrawHelper.isBlockedUrl("http://adult.example/"));             // PornDomains.txt
            assertTrue(GlDrawHelper.isBlockedUrl("https://www.adult.example.com/x"));   // PornSubdomains.txt
            assertTrue(GlDrawHelper.isBlockedUrl("https://nsfw-blog.tumblr.example"));  // PornTumblr.txt
            assertTrue(GlDrawHelper.isBlockedUrl("http://example.org/nsfw/pages/1"));   // PornPages.txt
            // A host below a listed domain is blocked, and .xxx and .porn hosts are blocked
            // whatever their name. Letter case does not matter, as "Cams.Porn" shows.
            assertTrue(GlDrawHelper.isBlockedUrl("http://m.shop.blocked-site.test"));
            assertTrue(GlDrawHelper.isBlockedUrl("https://anything.xxx"));
            assertTrue(GlDrawHelper.isBlockedUrl("https://Cams.Porn/live"));
            // A word that only looks similar, or a blocked host that appears only in the query
            // string, is not blocked. So matching is not a plain substring search over the whole
            // URL.
            assertFalse(GlDrawHelper.isBlockedUrl("https://example.com/adults-only-in-name"));
            assertFalse(GlDrawHelper.isBlockedUrl("https://google.com/search?q=adult.example"));
            assertFalse(GlDrawHelper.isBlockedUrl(BrowserApplication.startPageUrl));
        } finally {
            app.stop();
        }
    }

    // ---- VR keyboard ----

    @Test
    public void keyboardShowsForAFieldAndTypesIntoItsPage() throws Exception {
        AppHarness app = AppHarness.start();
        try {
            MainActivity a = app.activity;
            LauncherApplication launcher = app.launcher();
            KeyboardApplication keyboard = app.keyboard();
            KeyboardInputController input = a.mainController.keyboardInput;
            // The keyboard stays hidden until a page field asks for input.
            assertFalse(input.isKeyboardShown());

            BrowserApplication browser = openBrowser(app, launcher);
            // Loading example.net and then example.com leaves a back step, which the BACK key uses
            // later.
            AppHarness.page(browser.frameWindow.geckoView, "Load URL: example.net").pagePostMessage("Load URL: example.com");
            // The page's text field takes focus: the view gets focus and the input method connects.
            app.controller.windowFocusChanged(true);
            MyGeckoView focused = contentView(browser);
            assertTrue(focused.requestFocus());
            focused.onCreateInputConnection(new EditorInfo());
            // Shown with its touch on, below the cursor's view (PoseProvider).
            assertTrue(input.isKeyboardShown());
            assertTrue(keyboard.window.childGroup.enabledTouch);
            SceneBase sprite = (SceneBase) a.inputHandler.cursor;
            // The keyboard sits at the cursor's yaw and is lowered by 0.65 of the maximum pitch,
            // each minus the scene offset. For example, a cursor pitch of 0, a max pitch of 40 and
            // no offset place it at pitch -26.
            float maxPitch = PerspectiveProjection.maxPitch(PerspectiveProjection.maxYaw());
            assertEquals(sprite.camera.targetYaw - a.sceneGraph.offsetX, keyboard.projection.targetYaw, 1e-4f);
            assertEquals(sprite.camera.targetPitch - maxPitch * 0.65f - a.sceneGraph.offsetY, keyboard.projection.targetPitch, 1e-4f);

            // "Char h" is posted when the port is made and "Char i" right after, and both land in
            // the focused field's editable.
            WebExtension.Port keyboardPage = AppHarness.page(keyboard.framedWindow.geckoView, "Char h");
            keyboardPage.pagePostMessage("Char i");
            assertEquals("hi", MyGeckoView.editable.toString());

            // Back hides the keyboard first; then it steps the browser back.
            keyboardPage.pagePostMessage("Key " + KeyEvent.KEYCODE_BACK);
            app.idle(50);
            assertFalse(input.isKeyboardShown());
            assertEquals("http://example.com", last(focused.getSession().loads));
            keyboardPage.pagePostMessage("Key " + KeyEvent.KEYCODE_BACK);
            app.idle(50);
            assertEquals("http://example.net", last(focused.getSession().loads));

            // The next field focus shows it again.
            focused.onCreateInputConnection(new EditorInfo());
            assertTrue(input.isKeyboardShown());

            // The cursor leaves the page for the keyboard; "Focus" replays the page's hover exit.
            app.frame();
            cursorTo(a, center(a, browser.surface));
            hover(a.inputHandler.virtualCursor);
            cursorTo(a, center(a, keyboard.window));
            hover(a.inputHandler.virtualCursor);
            List<MotionEvent> pageGot = focused.getSession().getPanZoomController().events;
            assertEquals(MotionEvent.ACTION_HOVER_EXIT, last(pageGot).getAction());
            // "Focus" adds exactly one more event to the page, and that event is a hover exit.
            int before = pageGot.size();
            keyboardPage.pagePostMessage("Focus");
            assertEquals(before + 1, pageGot.size());
            assertEquals(MotionEvent.ACTION_HOVER_EXIT, last(pageGot).getAction());

            List<String> keys = new ArrayList<>();
            // Each key is recorded as action:keycode:ctrl. KEYCODE_A gives a down (0) and an up
            // (1) for code 29. "Special 102" gives down and up for code 50 with Ctrl held.
            focused.setOnKeyListener((v, code, event) -> keys.add(event.getAction() + ":" + code + ":" + event.isCtrlPressed()));
            keyboardPage.pagePostMessage("Key " + KeyEvent.KEYCODE_A);
            keyboardPage.pagePostMessage("Special 102");
            app.idle(50);
            assertEquals(List.of("0:29:false", "1:29:false", "0:50:true", "1:50:true"), keys);

            // Its own close hides it.
            keyboardPage.pagePostMessage("closeWindow");
            assertFalse(input.isKeyboardShown());
            assertFalse(keyboard.window.childGroup.enabledTouch);
        } finally {
            app.stop();
        }
    }

    // ---- local HTTP server ----

    @Test
    public void httpServerServesAssetsEnvIncludesAndCacheFolders() throws Exception {
        AppHarness app = AppHarness.start();
        try {
            // The launcher has to exist first, so that /env/launcherTheme.html is in the resource
            // map when the include is resolved.
            app.launcher(); // its self-themed page puts launcherTheme.html into the ResourceMap
            // The server binds its socket on its own thread, so requests wait until it is bound.
            waitForServer(app);

            String css = get("/assets/apps/browser/controls/content.css");
            // Responses use bare \n line ends: the status line, the headers, a blank line, then
            // the body. The body here is the asset's text unchanged.
            assertTrue(css, css.startsWith("HTTP/1.1 200 OK\n"));
            assertTrue(css.endsWith(GlDrawHelper.readAssetString(app.activity, "apps/browser/controls/content.css")));

            // Any key put into the resources map is served under /env/<key>.
            app.activity.mainController.resources.entries.put("greeting", "hello from env");
            assertEquals("HTTP/1.1 200 OK\nServer: GarsaNix Desktop\n\nhello from env", get("/env/greeting"));

            // launcher page <include>s /env/launcherTheme.html, which <include>s the theme's content.html
            String launcher = get("/assets/apps/launcher/index.html");
            String theme = GlDrawHelper.readAssetString(app.activity, "themes/darkWindowTheme/content.html");
            assertFalse(launcher.contains("<include>"));
            assertTrue(launcher.contains(theme));

            // A folder in the cache dir answers with a refresh redirect to its index.html, and a
            // file in it answers with its bytes.
            File dir = new File(app.activity.getCacheDir(), "webtest");
            dir.mkdirs();
            Files.write(new File(dir, "data.txt").toPath(), "cached bytes".getBytes(UTF_8));
            assertTrue(get("/cache/webtest").endsWith("<head><meta http-equiv='Refresh' content='0; URL=/cache/webtest/index.html'></head>"));
            assertTrue(get("/cache/webtest/data.txt").endsWith("\n\ncached bytes"));
        } finally {
            app.stop();
        }
    }

    @Test
    public void httpServerFileOnlyInDebugDebugCommandsAnd404() throws Exception {
        AppHarness app = AppHarness.start();
        try {
            waitForServer(app);
            File file = File.createTempFile("webtest", ".txt");
            Files.write(file.toPath(), "file bytes".getBytes(UTF_8));
            // While debug is off, /file/ answers 404, and the message repeats the whole requested
            // path.
            String notFound = "HTTP/1.1 404 Not Found\nServer: GarsaNix Desktop\n\n<h1>404, resource: /file/" + file.getAbsolutePath() + " not found!</h1>";
            assertEquals(notFound, get("/file/" + file.getAbsolutePath()));
            float startIpd = app.activity.mainController.ipd;
            // Debug commands are refused too, and the IPD stays as it was.
            assertTrue(get("/debug/IPD+").startsWith("HTTP/1.1 404 Not Found\n"));
            assertEquals(startIpd, app.activity.mainController.ipd, 0);
            // only this device's pages reach the server
            assertTrue(app.activity.httpServer.serverSocket.getInetAddress().isLoopbackAddress());
            ((app.httpserver.ResourceRequestHandler) app.activity.httpServer.resolver).debugEnabled = true;
            assertTrue(get("/file/" + file.getAbsolutePath()).endsWith("\n\nfile bytes"));

            // IPD+ raises the IPD by 0.01 and returns the new value as the body.
            String ipd = get("/debug/IPD+");
            assertEquals(startIpd + 0.01f, app.activity.mainController.ipd, 1e-6);
            assertTrue(ipd.endsWith("\n\n" + app.activity.mainController.ipd));
            assertTrue(get("/debug/WHAT").endsWith("\n\nUnknown debug request: WHAT"));

            // An unknown asset, an unknown env key and an unknown prefix all give 404.
            assertTrue(get("/assets/no/such.file").startsWith("HTTP/1.1 404 Not Found\n"));
            assertTrue(get("/env/noSuchKey").startsWith("HTTP/1.1 404 Not Found\n"));
            assertTrue(get("/elsewhere").startsWith("HTTP/1.1 404 Not Found\n"));
            file.delete();
        } finally {
            app.stop();
        }
    }

    // ---- helpers ----

    /** Opens the browser as the launcher's "Launch:" Browser action does. */
    private static BrowserApplication openBrowser(AppHarness app, LauncherApplication launcher) {
        // The action string is "Launch:" followed by the application's class name. The idle lets
        // the new window finish setting up.
        BrowserApplication browser = (BrowserApplication) LauncherApplication.launchFromAction(app.activity.mainController, launcher,
                "Launch:com.garsanix.vr_desktop.Applications.BrowserApplication");
        app.idle(100);
        return browser;
    }

    private static MyGeckoView contentView(BrowserApplication browser) {
        // The browser's content window is an AndroidViewWindow that holds the page's GeckoView.
        return ((AndroidViewWindow) browser.content).geckoView;
    }

    /** The engine's content delegate, which the stand-in keeps private. */
    private static GeckoSession.ContentDelegate contentDelegate(GeckoSession session) throws Exception {
        // Reflection reads the private field, so the test can fire the title and full-screen
        // callbacks itself.
        Field field = GeckoSession.class.getDeclaredField("mContentDelegate");
        field.setAccessible(true);
        return (GeckoSession.ContentDelegate) field.get(session);
    }

    private static List<String> scripts(WebExtension.Port port) {
        return sent(port, "script");
    }

    private static List<String> events(WebExtension.Port port) {
        return sent(port, "event");
    }

    /**
     * Returns the given key's value from each message in the order they were sent, and skips
     * messages without that key.
     */
    private static List<String> sent(WebExtension.Port port, String key) {
        List<String> out = new ArrayList<>();
        for (JSONObject message : port.messages) {
            if (message.has(key)) out.add(message.optString(key));
        }
        return out;
    }

    /**
     * Returns the last script that contains the text, or null if none does.
     */
    private static String lastWith(List<String> scripts, String text) {
        String found = null;
        for (String script : scripts) {
            if (script.contains(text)) found = script;
        }
        return found;
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    private static Angles center(MainActivity a, FrameBufferedWindow w) {
        // The center is taken in the window's projection size and turned into view angles by at().
        return at(a, w, w.projection.getWidth() / 2f, w.projection.getHeight() / 2f);
    }

    private static void waitForServer(AppHarness app) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about two seconds in all. The assert then checks only
        // that a socket exists.
        for (int i = 0; i < 100 && (app.activity.httpServer.serverSocket == null || !app.activity.httpServer.serverSocket.isBound()); i++) {
            Thread.sleep(20);
        }
        assertNotNull("port 24012 not bound (held by another run?)", app.activity.httpServer.serverSocket);
    }

    /** One GET over a real socket; the server answers and closes. */
    private static String get(String path) throws IOException {
        // The request ends with a blank line. readAllBytes returns only once the server closes the
        // connection.
        try (Socket socket = new Socket("127.0.0.1", 24012)) {
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:24012\r\n\r\n").getBytes(UTF_8));
            socket.getOutputStream().flush();
            return new String(socket.getInputStream().readAllBytes(), UTF_8);
        }
    }
}
