/*
 * Implements the launcher window, a small floating web page that lists launchable apps and shows a
 * clock. It also turns the launch strings that page sends back into new windows or Android
 * activities. The one-shot listener waits for the page to report that it has started, then injects
 * the built-in entries and, when enabled, one entry per installed app with a cached icon image. A
 * second, permanent listener answers clock ticks and passes every other message to
 * launchFromAction. That method parses the comma-separated launch string. It then builds the app
 * either by reflection from a class name or as a web window from a path, and places it where the
 * calling window was aimed.
 */
package com.garsanix.vr_desktop.Applications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import app.cursor.VirtualCursor;
import app.vr.AppLoader;
import app.vr.VrOverlay;
import app.browser.delegates.ComponentProvider;
import app.render.projection.PerspectiveProjection;
import app.httpserver.ResourceRequestHandler;
import app.overlay.window.ResizableWindow;
import app.overlay.window.RootWindowGroup;
import app.overlay.window.ViewNode;
import app.overlay.window.WindowContainer;
import app.overlay.window.WindowGroup;
import app.util.strings.StringConcat;

import app.gecko.helpers.GlDrawHelper;

import com.garsanix.GeckoView.MyGeckoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Calendar;

/**
 * Keeps the overlay host for launches and the installed-app loader so that release can stop it.
 */
public class LauncherApplication extends SelfThemedApplication {

    /**
     * The same asset URL helper rewrites paths for the "fromAssets" launch option.
     */
    public static final String launcherUrl = ResourceRequestHandler.assetUrl("apps/launcher/index.html");

    public VrOverlay host;

    /**
     * This flag is read only when the page reports "Launcher initialized", so it must be set
     * before then for installed apps to be listed.
     */
    public boolean generateThumbnails = false;

    /**
     * Stays null unless thumbnail generation ran; release checks for that.
     */
    public AppLoader thumbnailer;


    public LauncherApplication(VrOverlay host) {
        this.host = host;

        // Sizes are given in density-independent units, so at a density of 2.0 the launcher is
        // 1060 by 640.
        float densityScale = MyGeckoView.getGlobalDisplayDensity() * 1.0f;
        LaunchParams launchParams = new LaunchParams(
                launcherUrl,
                host);
        launchParams.width = (int) (530 * densityScale);
        launchParams.height = (int) (320 * densityScale);
        launchParams.floating = true;
        launchParams.themeName = "launcherTheme";
        initialize(launchParams);

        framedWindow.hoverEnabled = false;

        // Runs once: after the page confirms it is ready it injects the entries and removes
        // itself.
        MyGeckoView.MessageListener launchHandler = new MyGeckoView.MessageListener() {
            @Override
            public boolean onMessage(String msg) {
                if (!msg.equals("Launcher initialized"))
                    return false;

                // Each entry has a label, an icon path relative to the launcher page, and a launch
                // string that the page sends back as a message. Entries that name a class have no
                // slash and are built by reflection; entries that give an asset path take the
                // web-window branch.
                framedWindow.geckoView.evaluateJs("addLauncherAction(           'Files',       '../fileManager/icon.png', 'Launch:com.garsanix.vr_desktop.Applications.FileManagerApplication')");
                framedWindow.geckoView.evaluateJs("addLauncherAction(        'Settings',          '../settings/icon.png', 'Launch:com.garsanix.vr_desktop.Applications.SettingsApplication')");
                framedWindow.geckoView.evaluateJs("addLauncherAction(         'Browser', '../browser/startPage/icon.png', 'Launch:com.garsanix.vr_desktop.Applications.BrowserApplication')");
                framedWindow.geckoView.evaluateJs("addLauncherAction(          'White!',             '../white/icon.png', 'Launch:apps/white/index.html,fromAssets,mouseInput,fixedFrame,dimensions:400x640,scaleDimensions')");
                framedWindow.geckoView.evaluateJs("addLauncherAction(       'The Cube!',          '../the_cube/icon.png', 'Launch:apps/the_cube/index.html,fromAssets,mouseInput,fixedFrame,dimensions:400x640,scaleDimensions')");
                framedWindow.geckoView.evaluateJs("addLauncherAction('Marble Labyrinth',  '../marble_labyrinth/icon.png', 'Launch:apps/marble_labyrinth/index.html,fromAssets,mouseInput,fixedFrame,dimensions:480x640,scaleDimensions')");
                framedWindow.geckoView.evaluateJs("addLauncherAction(      'Cub n Pup!',         '../cub_n_pup/icon.png', 'Launch:apps/cub_n_pup/index.html,fromAssets,fixedFrame,dimensions:560x580,scaleDimensions')");
                framedWindow.geckoView.evaluateJs("addLauncherAction(           'Cymon',             '../cymon/icon.png', 'Launch:apps/cymon/index.html,fromAssets,mouseInput,fixedFrame,dimensions:360x360,scaleDimensions')");

                if (generateThumbnails)
                {
                    String classPathName = LauncherApplication.class.getCanonicalName();
                    // The folder is named after the class's canonical name, and the HTTP path
                    // built below repeats that name so the page can fetch the files.
                    File thumbnailDir = new File(host.activity.getCacheDir(), classPathName);
                    thumbnailDir.mkdirs();
                    String thumbnailPath = thumbnailDir.getPath();

                    float densityMultiplier = MyGeckoView.getGlobalDisplayDensity();
                    // For example, density 2.0 and a view scale of 1.5 give a square bitmap of 192
                    // pixels.
                    final int thumbnailSize = (int) (64 * densityMultiplier * framedWindow.geckoView.getScale());
                    final Bitmap thumbnailBitmap = Bitmap.createBitmap(thumbnailSize, thumbnailSize, Bitmap.Config.ARGB_8888);
                    final Canvas canvas = new Canvas(thumbnailBitmap);
                    thumbnailer = new AppLoader(host.activity);

                    // Renders each installed app's icon into the cache and adds it to the launcher
                    AppLoader.AppListener appCallback = appInfo ->
                    {
                        // Packages under this program's own package prefix are skipped so it does
                        // not list itself.
                        if (appInfo.packageName.startsWith("com.garsanix.vr_desktop"))
                            return;

                        Drawable icon = appInfo.icon;
                        // Only one bitmap and canvas are reused for every icon, so the canvas is
                        // cleared to transparent first to keep earlier icons from showing through.
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        icon.setBounds(0, 0, thumbnailSize, thumbnailSize);
                        icon.draw(canvas);

                        // The file name joins package and activity, so two launcher activities in
                        // one package get separate files.
                        String thumbnailName = appInfo.packageName + "-" + appInfo.activityName + ".png";
                        String thumbnailFullPath = StringConcat.concatThree(thumbnailPath, "/", thumbnailName);

                        // Errors while writing are only logged, and the entry is still added even
                        // if its image file is missing.
                        try {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                            byte[] byteArray = baos.toByteArray();

                            try {
                                File file = new File(thumbnailFullPath);
                                file.createNewFile();
                                try (FileOutputStream fos = new FileOutputStream(file)) {
                                    fos.write(byteArray);
                                    fos.flush();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The URL mirrors the file's place under the cache directory: the
                        // class-name folder, then the file name.
                        String thumbnailHttpPath = StringConcat.concatTwo("http://localhost:24012/cache/", StringConcat.concatThree(classPathName, "/", thumbnailName));

                        // The label is placed inside a single-quoted JavaScript string
                        String escapedLabel = String.valueOf(appInfo.label).replace("\\", "\\\\").replace("'", "\\'");

                        // Builds, for example, addLauncherAction('Maps', '<cache URL>',
                        // 'Launch:<package>,activityName:<activity>'). launchFromAction sends that
                        // launch string to the Android activity branch.
                        framedWindow.geckoView.evaluateJs(new StringBuilder()
                                                    .append("addLauncherAction('").append(escapedLabel).append("', '")
                                                    .append(thumbnailHttpPath).append("', 'Launch:")
                                                    .append(appInfo.packageName).append(",activityName:").append(appInfo.activityName).append("')")
                                                    .toString());
                    };
                    // Any earlier load is cancelled, and the listener is set before the task
                    // starts so that no result arrives without a callback.
                    thumbnailer.cancelLoad();
                    thumbnailer.listener = appCallback;
                    thumbnailer.loadTask = (AppLoader.AppLoadTask) thumbnailer.new AppLoadTask().execute(new Void[0]);
                }
                // Once removed, later messages reach only handleMessage. Returning true marks this
                // message as handled.
                framedWindow.geckoView.messageListeners.remove(this);
                return true;
            }
        };
        framedWindow.geckoView.messageListeners.add(launchHandler);

        // Stays registered for the window's lifetime.
        MyGeckoView.MessageListener messageHandler = this::handleMessage;
        framedWindow.geckoView.messageListeners.add(messageHandler);
    }

    public boolean handleMessage(String msg) {
        // Formats a 24-hour time with two digits each, so 9:05 in the morning shows as "09:05".
        if (msg.equals("tickClock"))
        {
            Calendar calendar = Calendar.getInstance();
            String hour = String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY));
            String minute = String.format("%02d", calendar.get(Calendar.MINUTE));

            framedWindow.geckoView.evaluateJs("clockElement.textContent = '" + hour + ":" + minute + "';");

            return true;
        }

        // Any other message is tried as a launch string. Messages without "Launch:", and launches
        // that make no window, return null, which reports the message as unhandled.
        ComponentProvider component = launchFromAction(host, this, msg);

        return component != null;
    }

    /**
     * Moves newApp's window into the container that holds oldApp and aims it where oldApp is
     * aimed; returns newApp.
     */
    public static ComponentProvider reparentWindow(ComponentProvider newApp, ComponentProvider oldApp)
    {
        ViewNode controller = newApp.getController();
        WindowContainer oldParent = controller.getParent();
        // The controller is detached first so that it never sits in two containers.
        if (oldParent != null)
            oldParent.removeChild(controller);

        PerspectiveProjection oldConfig = oldApp.getConfig();
        PerspectiveProjection newConfig = newApp.getConfig();
        // Copies only the target yaw and pitch, so the new window appears in the direction the old
        // one faces.
        newConfig.setTarget(oldConfig.targetYaw, oldConfig.targetPitch);

        // Precondition: oldApp's controller must already have a parent, because no null check is
        // done here.
        WindowContainer parent = oldApp.getController().getParent();
        parent.addChild(controller);

        return newApp;
    }

    /**
     * Returns the created app, or null when msg is not a launch string, when an Android activity
     * was started instead, or when no class could be built.
     */
    public static ComponentProvider launchFromAction(VrOverlay host, ComponentProvider app, String msg)
    {
        if (!msg.startsWith("Launch:")) {
            return null;
        }

        PerspectiveProjection oldConfig = app.getConfig();
        // Defaults: open at the caller's aim with a 640 by 400 window unless a dimensions option
        // overrides it.
        LaunchParams launchParams = new LaunchParams(null, host);
        launchParams.x = oldConfig.targetYaw;
        launchParams.y = oldConfig.targetPitch;
        launchParams.width = 640;
        launchParams.height = 400;
        boolean selfThemedWindow = false;
        String arguments = null;

        // For example, "Launch:apps/white/index.html,fromAssets,mouseInput" gives the target
        // "apps/white/index.html" and two options. Since the split is on commas, no option value
        // can hold a comma.
        String[] actions = msg.split(",");
        launchParams.startUrl = actions[0].substring(actions[0].indexOf(':') + 1);

        float densityScale = MyGeckoView.getGlobalDisplayDensity() * 1.0f;
        boolean dimensionsAreScaled = false;
        String activityName = null;
        // Options apply in list order, and "fromCache" and "fromAssets" rewrite startUrl in place,
        // so any option that reads startUrl sees the rewritten value of those before it.
        for (int i = 1; i < actions.length; i++)
        {
            if (actions[i].equals("fromCache"))
            {
                // On first use the asset folder is copied into the cache; the window then loads
                // index.html from that folder as a file URL.
                File appCacheDir = GlDrawHelper.getAssetCacheFile(host.activity, launchParams.startUrl);
                if (!appCacheDir.exists()) {
                    Context context = host.activity;
                    String assetPath = launchParams.startUrl;
                    File targetDir = GlDrawHelper.getAssetCacheFile(context, assetPath);
                    GlDrawHelper.copyAssets(context.getAssets(), assetPath, targetDir.getPath());

                    targetDir.getPath();
                }
                launchParams.startUrl = StringConcat.startBuilder("file://").append(appCacheDir.getPath()).append("/index.html").toString();
            }
            else if (actions[i].equals("fromAssets"))
            {
                launchParams.startUrl = ResourceRequestHandler.assetUrl(launchParams.startUrl);
            }
            else if (actions[i].equals("mouseInput"))
            {
                launchParams.inputMode = VirtualCursor.PointerType.MOUSE;
            }
            else if (actions[i].equals("fixedFrame"))
            {
                launchParams.visible = false;
            }
            else if (actions[i].startsWith("dimensions:"))
            {
                // For example, "dimensions:400x640" sets width 400 and height 640, both taken as
                // pixels unless "scaleDimensions" is also given.
                String dimensionsSubStr = actions[i].substring(actions[i].indexOf(':') + 1);
                String[] dimensions = dimensionsSubStr.split("x");
                launchParams.width = Integer.parseInt(dimensions[0]);
                launchParams.height = Integer.parseInt(dimensions[1]);
            }
            else if (actions[i].equals("scaleDimensions"))
            {
                dimensionsAreScaled = true;
            }
            else if (actions[i].startsWith("selfThemed:"))
            {
                // The text after the colon becomes the theme name, and the app is then built as a
                // self-themed window instead of a framed web view.
                launchParams.themeName = actions[i].substring(actions[i].indexOf(':') + 1);
                selfThemedWindow = true;
            }
            else if (actions[i].startsWith("env:"))
            {
                // For example, "env:KEY:a:b" stores KEY mapped to "a:b", since only the first
                // colon after "env:" splits key from value.
                String envSubStr = actions[i].substring(actions[i].indexOf(':') + 1);
                host.resources.entries.put(envSubStr.substring(0, envSubStr.indexOf(':')),
                                           envSubStr.substring(envSubStr.indexOf(':') + 1));
            }
            else if (actions[i].startsWith("arguments:"))
            {
                // When present, the class is first built through a constructor that takes the host
                // and this string.
                arguments = actions[i].substring(actions[i].indexOf(':') + 1);
            }
            else if (actions[i].startsWith("activityName:")) {
                activityName = actions[i].substring(actions[i].indexOf(':') + 1);
            }
            else
            {
                String extraAction = actions[i];
            }
        }

        ComponentProvider componentProvider = null;
        Class staticClass = null;
        // A target with no slash is taken as a class name, or as a package name when an activity
        // name was given.
        if (!launchParams.startUrl.contains("/"))
        {
            // Starts the named activity as a new task with the main launcher intent. It returns
            // null because no overlay window is created.
            if (activityName != null) {
                ComponentName componentName = new ComponentName(launchParams.startUrl, activityName);
                Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                      launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                      launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                      launchIntent.setComponent(componentName);

                host.activity.startActivity(launchIntent);

                return null;
            }

            // Attempts run in a fixed order: the (host, arguments) constructor, a static
            // getInstance(host), then a (host) constructor. Each later attempt runs only if the
            // earlier ones gave nothing.
            if (arguments != null) {
                try {
                    staticClass = Class.forName(launchParams.startUrl);
                    Constructor constructor = staticClass.getConstructor(VrOverlay.class, String.class);
                    componentProvider = (ComponentProvider) constructor.newInstance(host, arguments);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // If arguments were given but the constructor fails, the launch stops here
                    // without trying the other two ways.
                    return null;
                }
            }

            // Errors here are ignored on purpose so that the plain constructor gets its turn.
            if (componentProvider == null) {
                try
                {
                    staticClass = Class.forName(launchParams.startUrl);
                    Method getInstance = staticClass.getDeclaredMethod("getInstance", VrOverlay.class);
                    componentProvider = (ComponentProvider) getInstance.invoke(null, host);
                }
                catch (Exception e) {

                }
            }

            if (componentProvider == null) {
                try {
                    Constructor constructor = staticClass.getConstructor(VrOverlay.class);
                    componentProvider = (ComponentProvider) constructor.newInstance(host);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reflected apps are placed beside the caller; web windows are added to the root group
            // below.
            if (componentProvider != null)
                LauncherApplication.reparentWindow(componentProvider, app);

            return componentProvider;
        }
        else
        {
            // For example, 400x640 at density 2.0 becomes 800x1280. If the padded height of 1300
            // exceeds a host height of 1000, heightScale is about 0.77. When the width fits, both
            // sides shrink by 0.77.
            if (dimensionsAreScaled)
            {
                launchParams.width *= densityScale;
                launchParams.height *= densityScale;
                // Shrink the window so that it fits into the visible area
                float scaledWidth = launchParams.width + launchParams.themeSource.paddingTop(1.0f) + launchParams.themeSource.paddingRight(1.0f);
                float scaledHeight = launchParams.height + launchParams.themeSource.insetForSize(1.0f, 0.0f) + launchParams.themeSource.paddingLeft(1.0f);
                // Each factor is at most 1 and the smaller one is used, so the window only ever
                // shrinks, and keeps its proportions, until both sides fit.
                float widthScale = scaledWidth > host.getEyeWidth() ? host.getEyeWidth() / scaledWidth : 1.0f;
                float heightScale = scaledHeight > host.height ? host.height / scaledHeight : 1.0f;
                float finalScale = widthScale < heightScale ? widthScale : heightScale;
                launchParams.width *= finalScale;
                launchParams.height *= finalScale;
                // The factor is kept in the launch parameters so the window can use it too.
                launchParams.scaleFactor = finalScale;
            }

            // The caller's window must sit directly in the root window group, or this cast fails.
            WindowGroup rootWindow = ((RootWindowGroup) app.getController().getParent());
            if (selfThemedWindow)
            {
                SelfThemedApplication newApp = new SelfThemedApplication(launchParams);
                rootWindow.addChild(newApp.window);

                // A redraw is requested so that the new window appears without waiting for other
                // changes.
                launchParams.activity.view.requestRender();

                return newApp;
            }
            else
            {
                FramedWindowApplication newApp = new GeckoViewApplication(launchParams);
                rootWindow.addChild(newApp.surface);

                launchParams.activity.view.requestRender();

                return newApp;
            }
        }
    }

    @Override
    public void release()
    {
        // Stops any icon loading that is still running before the window is released.
        if (thumbnailer != null)
            thumbnailer.cancelLoad();

        super.release();
    }
}
