/*
 * Shows a file browser in a self-themed framed window whose page draws the listing. The
 * constructor checks storage access for the running Android version; without it, a permission
 * prompt is scheduled and the application releases itself, and with it, message listeners are
 * attached to the window's GeckoView. The page's "FileManager initialized" message triggers the
 * first listing of the default start folder, after which page commands change folder, go up or
 * open files. Listings go to the page as JSON through updateFilesList, and currentDir holds the
 * folder last listed so goUp can move to its parent.
 */
package com.garsanix.vr_desktop.Applications;

import app.gecko.helpers.GlDrawHelper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import app.browser.delegates.ComponentProvider;
import app.httpserver.ResourceRequestHandler;
import app.overlay.window.ResizableWindow;
import app.util.strings.StringConcat;
import app.vr.VrOverlay;

import com.garsanix.GeckoView.MyGeckoView;
import com.garsanix.vr_desktop.Applications.PromptApplication.PromptOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileManagerApplication extends SelfThemedApplication {

    /**
     * Page loaded into the window; the first listing waits until it posts "FileManager
     * initialized".
     */
    public static final String FILE_MANAGER_URL =
        ResourceRequestHandler.assetUrl("apps/fileManager/index.html");

    public VrOverlay vrHost;
    /**
     * Folder of the last successful listing; null until one succeeds, and unchanged when a listing
     * is refused.
     */
    public File currentDir;
    /**
     * Extensions opened by URL through the launcher. Matching is exact and case-sensitive, so
     * "JPG" is not found; PDF is handled separately.
     */
    public static final String[] SUPPORTED_EXTENSIONS = new String[] {
        "txt", "srt", "mp4", "mp3",
        "ogg", "jpg", "jpeg", "bmp",
        "png", "gif", "cpp", "java",
        "cs", "py", "js", "conf",
        "html", "css", "xml", "svg"
    };

    public FileManagerApplication(VrOverlay app) {
        vrHost = app;

        // At density 2 the window is 1000 by 600.
        float scale = 1 * MyGeckoView.getGlobalDisplayDensity();
        LaunchParams params = new LaunchParams(FILE_MANAGER_URL, app) {{
            width = (int) (500 * scale);
            height = (int) (300 * scale);
            themeName = "fileManagerTheme";
            visible = true;
            hideOnClose = false;
        }};
        // initialize sets up framedWindow, which the rest of the constructor reads.
        this.initialize(params);
        ResizableWindow window = super.framedWindow;
        window.hoverEnabled = false;

        // API 30 and up needs all-files access, 23 to 29 needs the runtime read permission, and
        // older versions count as granted.
        boolean hasPermission = true;
        int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= 30) {
            hasPermission = Environment.isExternalStorageManager();
        }
        else if (apiLevel >= 23) {
            hasPermission = (
                vrHost.activity.checkSelfPermission(
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) ==
                PackageManager.PERMISSION_GRANTED
            );
        }
        // Without permission the dialog is posted with a delay of 200, and the constructor returns
        // before any listener is attached, so this instance never lists a folder.
        if (!hasPermission) {
            VrOverlay.renderer.postDelayed(
                () -> showPermissionDialog(app),
                "Close file manager",
                200
            );
            return;
        }

        MyGeckoView geckoView = window.geckoView;
        // One-shot listener: on the page's ready message it lists the start folder and removes
        // itself, so that message is handled only once.
        MyGeckoView.MessageListener startListener = new MyGeckoView.MessageListener() {
            @Override
            public boolean onMessage(String message) {
                if (!message.equals("FileManager initialized")) {
                    return false;
                }
                refreshListing(FileManagerApplication.this, null);
                geckoView.messageListeners.remove(this);
                return true;
            }
        };
        geckoView.messageListeners.add(startListener);

        // Handles all later page commands.
        geckoView.messageListeners.add(this::handleMessage);
    }

    /**
     * The prompt's listener requests storage permission; this application is released right after
     * the prompt is shown.
     */
    public void showPermissionDialog(VrOverlay app) {
        PromptOptions promptOptions = new PromptOptions(app);
        promptOptions.title = "Can't Use File Manager";
        promptOptions.message = "To use the file manager, storage permission is required.";
        promptOptions.width = 300;
        promptOptions.height = 180;
        promptOptions.listener = this::requestStoragePermission;

        PromptApplication.showPrompt(promptOptions, this);

        this.release();
    }

    /**
     * The argument from the prompt is ignored. On API 30 and up it opens the all-files-access
     * settings screen for this package unless access is already granted; on 23 to 29 it requests
     * the read permission with request code 1; below 23 it does nothing.
     */
    public void requestStoragePermission(String ignore) {
        int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= 30) {
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:com.garsanix.vr_desktop")
                );
                vrHost.activity.startActivity(intent);
            }
        }
        else if (apiLevel >= 23) {
            vrHost.activity.requestPermissions(
                new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                1
            );
        }
    }

    /**
     * Opens a file in a newly launched window and returns false only when its extension is not
     * supported. "#" and "'" are percent-encoded first, which keeps the path intact inside a file
     * URL and inside the single-quoted script written below.
     */
    public static boolean openFile(VrOverlay app, ComponentProvider origin, String filePath) {
        filePath = filePath.replace("#", "%23").replace("'", "%27");

        // The extension is the text after the last dot, so a path with no dot yields the whole
        // path; uppercase extensions do not match.
        String lastSegment = filePath.substring(filePath.lastIndexOf(".") + 1);
        String launchString;
        if (lastSegment.equals("pdf")) {
            // The PDF viewer runs from a cached copy of its assets, copied from the APK only when
            // the cache folder is missing.
            File pdfDir = GlDrawHelper.getAssetCacheFile(app.activity, "apps/pdf");
            if (!pdfDir.exists()) {
                Context ctx = app.activity;
                File oldRoot = GlDrawHelper.getAssetCacheFile(ctx, "apps/pdf");
                AssetManager am = ctx.getAssets();
                String folderToUnzip = "apps/pdf";
                String targetFolder = oldRoot.getPath();
                GlDrawHelper.copyAssets(am, folderToUnzip, targetFolder);
                oldRoot.getPath();
            }
            // The target is passed as window.garsanixPdfUrl in a script written into the viewer's
            // cache. Each PDF open overwrites that script, and a write failure is only logged
            // while the launch still goes ahead.
            String content = StringConcat.concatThree("window.garsanixPdfUrl = 'file://", filePath, "';");
            String path = pdfDir.getPath() + "/web/garsanixMod.js";
            try {
                File file = new File(path);
                file.createNewFile();
                try (OutputStream outputStream = new FileOutputStream(file)) {
                    byte[] data = content.getBytes();
                    outputStream.write(data);
                    outputStream.flush();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            launchString = "Launch:apps/pdf,fromCache,dimensions:520x400,scaleDimensions";
        }
        else {
            launchString = null;
            // Linear scan of the supported list; a match builds a launch string pointing at the
            // file itself.
            for (String ext : SUPPORTED_EXTENSIONS) {
                if (lastSegment.equals(ext)) {
                    launchString = StringConcat.concatThree(
                        "Launch:file://", filePath, ",dimensions:520x400,scaleDimensions"
                    );
                    break;
                }
            }
            if (launchString == null)
                return false;
        }
        LauncherApplication.launchFromAction(app, origin, launchString);
        return true;
    }

    /**
     * Routes page commands and returns true for the three it knows, false otherwise; paths are the
     * text after the first colon and a space.
     */
    public boolean handleMessage(String message) {
        if (message.startsWith("Change path: ")) {
            String target = message.substring(message.indexOf(":") + 2);
            listDirectory(target);
        }
        else if (message.startsWith("Open file: ")) {
            String path = message.substring(message.indexOf(":") + 2);

            boolean fileOpened = openFile(vrHost, this, path);

            // Unsupported extensions get an apology prompt instead of a launch.
            if (!fileOpened) {
                PromptOptions promptOptions = new PromptOptions(vrHost);
                promptOptions.title = "Sorry!";
                promptOptions.message = "Extension not supported (yet).";
                promptOptions.width = 300;
                promptOptions.height = 160;

                PromptApplication.showPrompt(promptOptions, this);
            }
        }
        else if (message.equals("Go up")) {
            goUp();
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Lists path, or the default start folder when path is null, and sends the sorted result to
     * the page.
     */
    public final void listDirectory(String path) {
        File wantedDir;
        if (path == null) {
            // The start folder is found from this app's first external files directory; its usual
            // primary-storage path is replaced by the storage root.
            File[] containerDirs = vrHost.activity.getExternalFilesDirs(null);
            wantedDir = containerDirs[0];
            if (wantedDir.getAbsolutePath().equals("/storage/emulated/0/Android/data/com.garsanix.vr_desktop/files")) {
                wantedDir = new File("/storage/emulated/0/");
            }
            // It then climbs at most four levels and stops at the first parent that is missing or
            // cannot be listed; from /storage/emulated/0/ it moves to /storage/emulated only if
            // that folder can be listed.
            for (int i = 0; i < 4; ++i) {
                File nextLevel = wantedDir.getParentFile();
                if (nextLevel == null) {
                    break;
                }
                File[] dir = nextLevel.listFiles();
                if (dir == null) {
                    break;
                }
                wantedDir = nextLevel;
            }
        }
        else {
            wantedDir = new File(path);
        }
        // listFiles returns null when the folder is missing, is not a directory or cannot be read;
        // all of these are reported as permission denied, and currentDir keeps its old value.
        File[] listing = wantedDir.listFiles();

        if (listing == null){
            PromptOptions promptOptions = new PromptOptions(vrHost);
            promptOptions.title = "No Can Do!";
            promptOptions.message = "Permission denied.";
            promptOptions.width = 300;
            promptOptions.height = 160;

            PromptApplication.showPrompt(promptOptions, this);

            return;
        }
        currentDir = wantedDir;

        ArrayList<String> files = new ArrayList<>();
        ArrayList<String> folders = new ArrayList<>();
        for (File f : listing) {
            boolean isDirectory = f.isDirectory();
            String fName = f.getName();
            if (isDirectory) {
                folders.add(fName);
            }
            else {
                files.add(fName);
            }
        }
        // Folders and files are sorted separately in String order, which is case-sensitive, so
        // "Zeta" comes before "alpha".
        Collections.sort(folders);
        Collections.sort(files);

        JSONObject content = new JSONObject();
        try {
            content.put("path", wantedDir.getAbsolutePath());
            content.put("folders", new JSONArray(folders));
            content.put("files", new JSONArray(files));
        } catch (JSONException ex) {
            // A JSONException is only logged, and whatever was added so far is still sent.
            ex.printStackTrace();
        }
        String data = content.toString();
        // Keep the listing from closing or interpolating the template literal
        String escapedData = data.replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$");
        MyGeckoView listingView = super.framedWindow.geckoView;
        listingView.evaluateJs("updateFilesList(`" + escapedData + "`)");
    }

    /**
     * Lists the parent of currentDir. Nothing happens at the filesystem root or before any
     * listing, where currentDir is null and the exception is caught.
     */
    public final void goUp() {
        File parentDir;
        try {
            parentDir =  currentDir.getParentFile();
        } catch (Exception ex) {
            parentDir = null;
        }
        if (parentDir == null)
            return;

        String parentPath = parentDir.getAbsolutePath();
        listDirectory(parentPath);
    }

    /**
     * Static entry that ignores message and relists the default start folder, discarding the
     * current location.
     */
    public static void refreshListing(FileManagerApplication self, String message) {
        self.listDirectory(null);
    }
}
