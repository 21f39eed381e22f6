/*
 * Checks the scene graph the activity builds, how windows draw, move, resize, rise and close, and
 * how the background reacts to drags and taps. Each test starts the app through AppHarness.
 * Windows are opened by posting a launch action to the launcher's page (launch), and a window's
 * frame and content are found by child index. Cursor input is driven directly on VirtualCursor:
 * cursorTo or cursorToScreen aims it, sendDown and sendUp press, and tickTask.run applies a move
 * made in between. Window lists change on the GL thread, so waitFor polls for such changes.
 */
package com.garsanix.vr_desktop;

import static com.garsanix.vr_desktop.AppHarness.at;
import static com.garsanix.vr_desktop.AppHarness.cursorTo;
import static com.garsanix.vr_desktop.AppHarness.hover;
import static com.garsanix.vr_desktop.AppHarness.inScene;
import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.view.MotionEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import app.cursor.ShaderProgram;
import app.cursor.VirtualCursor;
import app.gecko.helpers.GlDrawHelper;
import app.overlay.window.AndroidViewWindow;
import app.overlay.window.BaseNode;
import app.overlay.window.FrameBufferedWindow;
import app.overlay.window.ResizableWindow;
import app.overlay.window.SceneBase;
import app.overlay.window.Wallpaper360Window;
import app.render.projection.Angles;
import app.render.projection.PerspectiveProjection;
import app.render.projection.PlanarPoint;
import app.render.texture.RenderTarget;

import com.garsanix.vr_desktop.Applications.LauncherApplication;
import com.garsanix.vr_desktop.Applications.SettingsApplication;

/** The scene graph, windows, drawing, looking around and tapping the background. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    /**
     * A launch action for the bundled white page. Tests append ",dimensions:WxH" to open it at a
     * chosen size.
     */
    private static final String WHITE = "Launch:apps/white/index.html,fromAssets";
    private AppHarness app;

    @After
    public void stop() throws Exception {
        if (app != null) app.stop();
    }

    @Test
    public void startBuildsTheSceneGraphAndStartsTheLauncher() throws Exception {
        app = AppHarness.start();
        MainActivity a = app.activity;
        assertSame(a.sceneRoot, a.mainController.scene);
        // The expected graph: root, then the camera rig, then the scene graph. The scene graph's
        // children are the wallpaper, then the left controller, then the right controller, found
        // by index.
        assertSame(a.cameraRig, a.sceneRoot.getChildren().get(0));
        assertEquals(Collections.singletonList(a.sceneGraph), a.cameraRig.getChildren());
        assertTrue(a.sceneGraph.getChildren().get(0) instanceof Wallpaper360Window);
        assertSame(a.wallpaper, a.sceneGraph.getChildren().get(0));
        assertSame(a.leftController, a.sceneGraph.getChildren().get(1));
        assertSame(a.rightController, a.sceneGraph.getChildren().get(2));
        assertEquals(180f, a.sceneGraph.offsetX, 0f);
        assertNotNull(a.toastManager);
        assertSame(a.toastManager, a.mainController.toastManager);
        assertSame(a.inputHandler, a.mainController.inputManager);
        assertTrue(a.sceneRoot.getChildren().contains(a.inputHandler.cursor)); // the cursor sprite
        // startLauncher ran: the launcher faces the camera and background taps reach the activity
        assertNotNull(a.launcherApp);
        // A background tap later sets the launcher's yaw to toWorldX(x) - 180, and -180 fits that
        // rule for a world x of 0.
        assertEquals(-180f, a.launcherApp.projection.targetYaw, 0f);
        assertNotNull(a.wallpaper.tapListener);
    }

    @Test
    public void launchedWindowDrawsAfterItsPagesStartThenMovesResizesAndCloses() throws Exception {
        app = AppHarness.start();
        MainActivity a = app.activity;
        FrameBufferedWindow w = launch(app, app.launcher(), WHITE);
        ResizableWindow frame = frame(w);
        AndroidViewWindow content = content(w);
        // the surface the device gives the page's TextureView
        content.geckoView.getTextureView().setSurfaceTexture(new SurfaceTexture(0));
        app.frame();
        // Two frames are drawn within the first second. The loading shader is still unlinked,
        // which is how the test sees that no spinner was drawn.
        app.frame();
        assertFalse(a.mainController.loadingShader.linked); // no spinner in the first second
        app.idle(1000);
        app.frame();
        assertTrue(a.mainController.loadingShader.linked); // loading scene drawn
        assertFalse(a.mainController.externalTextureShader.linked);    // page texture not drawn yet

        AppHarness.page(frame.geckoView, "Start drawing frame");
        AppHarness.page(content.geckoView, "Start drawing content");
        app.idle(250);
        assertTrue(frame.drawStarted);
        assertTrue(content.drawStarted);
        // The flag is reset so that the next frame shows whether the loading scene is drawn again.
        a.mainController.loadingShader.linked = false;
        app.frame();
        assertTrue(a.mainController.externalTextureShader.linked);      // page texture drawn
        assertFalse(a.mainController.loadingShader.linked); // loading scene no more

        // move: drag the frame's title bar 100 px right; the grabbed point follows the pointer
        int width = frame.viewport.currentWidth, height = frame.viewport.currentHeight;
        // The target lies 100 px right of the title bar's centre. Once the drag is done,
        // projecting the target back into the window gives the original grab point within 1 px, so
        // the window moved with the pointer.
        Angles target = at(a, w, width / 2f + 100, height - 40);
        drag(a, at(a, w, width / 2f, height - 40), target);
        PlanarPoint grabbed = planar(a, w, target);
        assertEquals(width / 2f, grabbed.x, 1f);
        assertEquals(height - 40, grabbed.y, 1f);

        // resize: drag the right border 100 px out
        drag(a, at(a, w, width - 10, height / 2f), at(a, w, width + 90, height / 2f));
        assertEquals(width + 100, frame.viewport.currentWidth, 1);
        assertEquals(height, frame.viewport.currentHeight);
        assertEquals(frame.viewport.currentWidth, w.projection.getWidth());

        // close from the frame page's close button
        AppHarness.page(frame.geckoView, "closeWindow");
        // The parent is cleared at once, but the left controller's list changes only on the GL
        // thread, so the test waits for that.
        assertNull(w.getParent());
        waitFor(() -> !a.leftController.getChildren().contains(w));
        app.idle(50);
        assertNull(content.geckoView.getParent());
    }

    @Test
    public void clickRaisesAWindowAndHoverReachesItsFramePage() throws Exception {
        app = AppHarness.start();
        MainActivity a = app.activity;
        LauncherApplication launcher = app.launcher();
        // The big 800x500 window opens first and the small one second, so the small one is the
        // last child, on top.
        FrameBufferedWindow big = launch(app, launcher, WHITE + ",dimensions:800x500");
        FrameBufferedWindow small = launch(app, launcher, WHITE);
        assertSame(small, last(a));
        // click the big window's page beside the small one
        VirtualCursor cursor = a.inputHandler.virtualCursor;
        cursorTo(a, at(a, big, 40, big.projection.getHeight() / 2f));
        cursor.sendDown();
        cursor.sendUp();
        // Raising must make the big window the last child and leave it in the list only once, so
        // it is moved rather than added a second time.
        waitFor(() -> last(a) == big && a.leftController.getChildren().indexOf(big) == a.leftController.getChildren().lastIndexOf(big));

        // hover over the big frame's title bar: the page hears the cursor in its own pixels
        ResizableWindow frame = frame(big);
        WebExtension.Port port = AppHarness.page(frame.geckoView, "Page started");
        int height = frame.viewport.currentHeight;
        cursorTo(a, at(a, big, 300, height - 40));
        hover(cursor);
        app.idle(250);
        // Cursor events have the form "CursorEvent,action,x,y". The cursor was aimed at (300,
        // height - 40), and the page hears (300, 40), so its y counts from the opposite edge to
        // the one the window uses.
        String[] move = lastCursorEvent(port).split(",");
        assertEquals("7", move[1]); // ACTION_HOVER_MOVE
        assertEquals(300f, Float.parseFloat(move[2]), 1f);
        assertEquals(40f, Float.parseFloat(move[3]), 1f);
        // leaving the window tells the page at once
        cursorToScreen(a, 0.02f, 0.5f);
        hover(cursor);
        assertTrue(lastCursorEvent(port).startsWith("CursorEvent,10,")); // ACTION_HOVER_EXIT
    }

    @Test
    public void frameBordersPickTheirAnchorsAndPageMessagesDriveOnlyFixedFrames() throws Exception {
        app = AppHarness.start();
        MainActivity a = app.activity;
        LauncherApplication launcher = app.launcher();
        FrameBufferedWindow w = launch(app, launcher, WHITE);
        ResizableWindow frame = frame(w);
        float x = frame.viewport.currentWidth, y = frame.viewport.currentHeight;
        // Eight spots 10 px inside the borders go round the frame, starting at the middle of the y
        // - 10 edge. The anchor the frame reports must equal the spot's index plus one.
        float[][] spots = {{x / 2, y - 10}, {x - 10, y - 10}, {x - 10, y / 2}, {x - 10, 10},
                {x / 2, 10}, {10, 10}, {10, y / 2}, {10, y - 10}};
        VirtualCursor cursor = a.inputHandler.virtualCursor;
        for (int anchor = 1; anchor <= 8; anchor++) {
            cursorTo(a, at(a, w, spots[anchor - 1][0], spots[anchor - 1][1]));
            cursor.sendDown();
            assertTrue("anchor " + anchor, frame.isResizing);
            assertEquals(anchor, frame.anchorMode);
            cursor.sendUp();
            assertFalse(frame.isResizing);
        }
        // 40 px in from the title-bar edge, where the 10 px border spots do not apply. A press
        // here starts a move rather than a resize.
        cursorTo(a, at(a, w, x / 2, y - 40));
        cursor.sendDown();
        assertTrue(frame.isMoving);
        cursor.sendUp();
        // an interactive frame picks its anchor from the touch, not from its page
        AppHarness.page(frame.geckoView, "startResizing 3");
        AppHarness.page(frame.geckoView, "startMoving");
        assertFalse(frame.isResizing || frame.isMoving);

        // the settings window is driven by its page: moving yes, resizing no (fixed frame)
        AppHarness.page(launcher.framedWindow.geckoView, "Launch:com.garsanix.vr_desktop.Applications.SettingsApplication");
        // SettingsApplication.instance is static and is set by the launch just above.
        ResizableWindow settings = SettingsApplication.instance.framedWindow;
        AppHarness.page(settings.geckoView, "startResizing 3");
        assertFalse(settings.isResizing);
        AppHarness.page(settings.geckoView, "startMoving");
        assertTrue(settings.isMoving);
        AppHarness.page(settings.geckoView, "stopMovingAndResizing");
        assertFalse(settings.isMoving);
    }

    @Test
    public void rendererDrawsEachEyeInMonoAndStereo() throws Exception {
        app = AppHarness.start();
        MainActivity a = app.activity;
        // The counter is added under the left controller so the renderer's passes over windows
        // reach it.
        CountingWindow counter = new CountingWindow();
        a.leftController.addChild(counter);
        Wallpaper360Window wallpaper = (Wallpaper360Window) a.wallpaper;
        SceneBase sprite = (SceneBase) a.inputHandler.cursor;
        app.frame();
        // mono: one pass over the whole surface
        assertEquals(1920, counter.width);
        assertEquals(1080, counter.height);
        assertEquals(1, counter.underlays);
        assertEquals(0, counter.overlays);
        assertEquals(0f, a.mainController.leftCamera.values[12], 0f);
        assertEquals(-49f, PerspectiveProjection.viewDistance, 0f);
        assertEquals(1920, wallpaper.frameBuffer.width);   // 360 scene rendered for both halves
        assertEquals(2160, wallpaper.frameBuffer.height);
        assertEquals(180f, wallpaper.viewAngleX, 0f);
        assertFalse(wallpaper.needsRedraw);
        assertEquals(1920, sprite.width);
        assertEquals(((RenderTarget) sprite.texture).getWidth(), sprite.camera.viewWidth); // sprite sized from its texture
        assertTrue(sprite.camera.viewWidth > 0);

        // stereo: side by side, each eye half the width, drawn twice, cameras apart by the IPD
        a.mainController.setStereo(true);
        // The counters are reset first. Stereo then gives each eye 1920 / 2 = 960 px, with one
        // underlay and one overlay pass per frame.
        counter.underlays = counter.overlays = 0;
        app.frame();
        assertEquals(960, counter.width);
        assertEquals(1, counter.underlays);
        assertEquals(1, counter.overlays);
        float ipd = SettingsApplication.getIPD();
        // values[12] is the x translation of a column-major 4x4 matrix. The left camera sits at
        // +IPD and the right one at -IPD.
        assertEquals(ipd, a.mainController.leftCamera.values[12], 1e-6f);
        assertEquals(-ipd, a.mainController.rightCamera.values[12], 1e-6f);
        assertEquals(-2.412f, PerspectiveProjection.viewDistance, 0f);
        assertEquals(960, wallpaper.frameBuffer.width);
        assertEquals(960, sprite.width);

        // Switching back to mono restores the full width and drops the overlay pass.
        a.mainController.setStereo(false);
        counter.underlays = counter.overlays = 0;
        app.frame();
        assertEquals(1920, counter.width);
        assertEquals(1, counter.underlays);
        assertEquals(0, counter.overlays);
    }

    @Test
    public void inVrDraggingTheBackgroundTurnsTheSceneAndTheCursorTurnsTheRig() throws Exception {
        app = AppHarness.start();
        MainActivity a = app.activity;
        // The stereo switch has to come before applyScaleSetting for the VR looking-around scale
        // of 0.7 to apply.
        a.mainController.setStereo(true); // as the settings listener switches it
        a.applyScaleSetting();
        assertEquals(0.7f, a.mainController.lookingAroundScale, 0f); // VR looking around is on by default
        app.frame();
        SceneBase sprite = (SceneBase) a.inputHandler.cursor;
        VirtualCursor cursor = a.inputHandler.virtualCursor;

        float from = cursorToScreen(a, 0.1f, 0.5f);
        cursor.sendDown();
        float to = cursorToScreen(a, 0.3f, 0.5f);
        cursor.tickTask.run();
        cursor.sendUp();
        // Dragging the background from 0.1 to 0.3 of the eye's width turns the scene graph to 180
        // + 1.7 times the world-x distance between the two points.
        float turned = 180 + 1.7f * (sprite.toWorldX(to) - sprite.toWorldX(from));
        assertNotEquals(180f, turned, 1f);
        assertEquals(turned, a.sceneGraph.offsetX, 1e-3f);

        cursor.moveBy(-100, 0, true, false);
        // The rig's offset is -0.7, the lookingAroundScale asserted above, times the cursor's
        // world x.
        float rig = -0.7f * sprite.toWorldX(cursor.cursorPos.x);
        assertNotEquals(0f, rig, 0.1f);
        assertEquals(rig, a.cameraRig.offsetX, 1e-4f);

        app.frame();
        Wallpaper360Window wallpaper = (Wallpaper360Window) a.wallpaper;
        // The 360 wallpaper's view angle is the sum of the scene turn and the rig turn.
        assertEquals(turned + rig, wallpaper.viewAngleX, 1e-3f); // the 360 scene turned with both
    }

    @Test
    public void tappingTheBackgroundTurnsTheLauncherThereAndShowsIt() throws Exception {
        app = AppHarness.start();
        MainActivity a = app.activity;
        LauncherApplication launcher = app.launcher();
        // The page's own close hides the launcher instead of removing it, so a later tap can show
        // it again.
        AppHarness.page(launcher.framedWindow.geckoView, "closeWindow"); // its own close hides it
        assertFalse(launcher.window.isVisible());
        app.frame();
        SceneBase sprite = (SceneBase) a.inputHandler.cursor;
        VirtualCursor cursor = a.inputHandler.virtualCursor;
        // The tap is at (0.1, 0.3) of the eye. The shown launcher gets yaw toWorldX(x) - 180 and
        // pitch toWorldY(0.3 * height).
        float x = cursorToScreen(a, 0.1f, 0.3f);
        float y = 0.3f * sprite.height;
        cursor.sendDown();
        cursor.sendUp();
        assertTrue(launcher.window.isVisible());
        assertEquals(sprite.toWorldX(x) - 180, launcher.projection.targetYaw, 1e-4f);
        assertEquals(sprite.toWorldY(y), launcher.projection.targetPitch, 1e-4f);

        // a click there now is the shown launcher's, which stays where it is
        app.frame();
        List<MotionEvent> page = launcher.framedWindow.geckoView.getSession().getPanZoomController().events;
        page.clear();
        // The second click at the same spot lands on the now visible launcher's page, and its
        // angles do not change.
        cursor.sendDown();
        cursor.sendUp();
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), page.stream().map(MotionEvent::getAction).collect(Collectors.toList()));
        assertEquals(sprite.toWorldX(x) - 180, launcher.projection.targetYaw, 1e-4f);
        assertEquals(sprite.toWorldY(y), launcher.projection.targetPitch, 1e-4f);
    }

    @Test
    public void backgroundGestureRules() throws Exception {
        app = AppHarness.start();
        MainActivity a = app.activity;
        LauncherApplication launcher = app.launcher();
        app.frame();
        VirtualCursor cursor = a.inputHandler.virtualCursor;
        // a long press is no tap, nor is a drag; on the desktop a drag does not turn the scene
        launcher.window.setVisible(false);
        cursorToScreen(a, 0.1f, 0.5f);
        cursor.sendDown();
        app.idle(300);
        cursor.sendUp();
        cursorToScreen(a, 0.05f, 0.5f);
        cursor.sendDown();
        cursorToScreen(a, 0.95f, 0.5f);
        cursor.tickTask.run();
        cursor.sendUp();
        assertFalse(launcher.window.isVisible());
        assertEquals(180f, a.sceneGraph.offsetX, 0f);
        // desktop looking around is off by default, then on
        cursor.moveBy(-100, 0, true, false);
        assertEquals(0f, a.cameraRig.offsetX, 0f);
        GlDrawHelper.saveBoolean("Settings_DESKTOP_LookingAround", true);
        a.mainController.settings.onDesktopLookingAroundChanged(true);
        cursor.moveBy(-100, 0, true, false);
        assertNotEquals(0f, a.cameraRig.offsetX, 1e-3f);
    }

    /** A window that counts the renderer's passes. */
    static class CountingWindow extends BaseNode {
        /**
         * width and height keep the last size the renderer set. The two counters count draw passes
         * and are reset by the tests.
         */
        int width, height, underlays, overlays;
        @Override public void setSize(int w, int h) { width = w; height = h; }
        @Override public boolean drawOverlay(ShaderProgram p) { overlays++; return false; }
        @Override public boolean drawUnderlay(ShaderProgram p) { underlays++; return false; }
        @Override public void onInit() {}
        @Override public VirtualCursor.PointerType getPointerType() { return null; }
    }

    /** The launcher as startLauncher aims it: facing the camera. */
    private static FrameBufferedWindow launch(AppHarness app, LauncherApplication launcher, String action) {
        // After the action is posted, the 50 ms idle lets the launch happen. The new window is
        // taken as the last child of the left controller, which holds only while each launch
        // appends there.
        AppHarness.page(launcher.framedWindow.geckoView, action);
        app.idle(50);
        app.frame(); // sizes the new window
        return last(app.activity);
    }

    private static FrameBufferedWindow last(MainActivity a) {
        return (FrameBufferedWindow) a.leftController.getChildren().get(a.leftController.getChildren().size() - 1);
    }

    private static ResizableWindow frame(FrameBufferedWindow w) {
        // Child 0 of a framed window is its frame, and child 1 is its content.
        return (ResizableWindow) w.getChildren().get(0);
    }

    private static AndroidViewWindow content(FrameBufferedWindow w) {
        return (AndroidViewWindow) w.getChildren().get(1);
    }

    private static PlanarPoint planar(MainActivity a, FrameBufferedWindow w, Angles direction) {
        PlanarPoint out = new PlanarPoint();
        inScene(a, () -> w.projection.project(direction, out));
        return out;
    }

    /** Puts the cursor at a fraction of the eye; returns its x. */
    private static float cursorToScreen(MainActivity a, float fx, float fy) {
        SceneBase sprite = (SceneBase) a.inputHandler.cursor;
        // The cursor is reset in the sprite's pixel space, so a fraction of the eye converts to
        // pixels directly.
        a.inputHandler.virtualCursor.reset(fx * sprite.width, fy * sprite.height, true, true, false);
        return fx * sprite.width;
    }

    private static void drag(MainActivity a, Angles from, Angles to) {
        VirtualCursor cursor = a.inputHandler.virtualCursor;
        cursorTo(a, from);
        cursor.sendDown();
        cursorTo(a, to);
        // The move is applied while the press is held, so the window sees a drag and not only a
        // press and release at two places.
        cursor.tickTask.run();
        cursor.sendUp();
    }

    private static String lastCursorEvent(WebExtension.Port port) throws Exception {
        // The search runs from the newest message back, so the last cursor event sent is the one
        // returned.
        for (int i = port.messages.size() - 1; i >= 0; i--) {
            JSONObject message = port.messages.get(i);
            if (message.has("event") && message.getString("event").startsWith("CursorEvent,")) {
                return message.getString("event");
            }
        }
        throw new AssertionError("no cursor event in " + port.messages);
    }

    /** Window lists change on the GL thread (queueEvent). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is polled up to 200 times, 10 ms apart, for about 2 s. The final
        // assertTrue checks it once more, so a timeout fails as an assertion.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }
}
