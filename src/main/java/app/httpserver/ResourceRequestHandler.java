/*
 * Resolves request paths for LocalHttpServer into response bytes from four sources chosen by
 * prefix: app assets, the app cache directory, the file system (only when debugEnabled is set) and
 * the in-memory ResourceMap. resolve first checks that the target exists. Directories become a
 * meta-refresh redirect to index.html, HTML pages have their include tags expanded through
 * resolveIncludes, and anything else is returned as raw bytes. Paths that match no prefix or do
 * not exist fall through to handleDebug, which applies /debug/ commands to the rendering session
 * when debugging is on.
 */
package app.httpserver;

import android.content.Context;
import android.content.res.AssetManager;

import app.vr.SessionScope;
import app.vr.SurfaceBinder;
import app.render.projection.PerspectiveProjection;
import app.overlay.window.Wallpaper360Window;
import app.util.strings.StringConcat;

import app.gecko.helpers.GlDrawHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ResourceRequestHandler implements LocalHttpServer.RequestResolver {

    public ResourceMap resources;
    public Context     context;
    public DebugHost   debugHost;
    /**
     * False by default, which turns off both FILE reads and debug commands.
     */
    public boolean debugEnabled = false;

    public interface DebugHost {
    }

    public enum ResourceOrigin{
        ASSETS,
        CACHE,
        FILE,
        ENV
    }

    public static String assetUrl(String name) {
        return StringConcat.concatTwo("http://localhost:24012/assets/", name);
    }

    public ResourceRequestHandler(Context context, ResourceMap resources, DebugHost host) {
        this.context   = context;
        this.resources = resources;
        this.debugHost = host;
    }

    @Override
    public LocalHttpServer.Resource resolve(String request) {
        String resourceName;
        ResourceOrigin origin;
        // The prefix test is a plain startsWith, so "/assetsX" also counts as ASSETS, with the
        // name "X".
        if (request.startsWith("/assets")) {
            resourceName = request.substring("/assets".length());
            origin = ResourceOrigin.ASSETS;
        }
        else if (request.startsWith("/cache")) {
            resourceName = request.substring("/cache".length());
            origin = ResourceOrigin.CACHE;
        }
        else if (request.startsWith("/file")) {
            resourceName = request.substring("/file".length());
            origin = ResourceOrigin.FILE;
        }
        else if (request.startsWith("/env")) {
            resourceName = request.substring("/env".length());
            origin = ResourceOrigin.ENV;
        }
        else {
            return handleDebug(request);
        }
        // For example, "/assets/ui/a.html" leaves the name "ui/a.html".
        if(resourceName.startsWith("/")) resourceName = resourceName.substring(1);
        boolean exists = false;
        // An IOException during the check leaves exists false, so the request falls through to
        // handleDebug.
        try {
            switch (origin){
                case ASSETS:{
                    AssetManager manager = context.getAssets();
                    exists = GlDrawHelper.assetExists(manager, resourceName);
                } break;
                case FILE: {
                    if(debugEnabled) {
                        File file = new File(resourceName);
                        exists = file.exists();
                    }
                } break;
                case CACHE: {
                    File file = cacheFile(resourceName);
                    exists = file != null && file.exists();
                } break;
                case ENV: {
                    exists = resources.entries.containsKey(resourceName);
                } break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Missing resources give null, which becomes a 404, unless the path is a debug command and
        // debugging is enabled.
        if(!exists) return handleDebug(request);

        // ENV has no case here, so map entries are never treated as directories.
        boolean directory = false;
        try {
            switch (origin) {
                case ASSETS: {
                    AssetManager manager = context.getAssets();
                    try {
                        // An asset that opens as a file is not a directory. One that cannot be
                        // opened but still passes assetExists is treated as a directory.
                        manager.open(resourceName).close();
                    } catch (FileNotFoundException e) {
                        directory = GlDrawHelper.assetExists(manager, resourceName);
                    }
                } break;
                case CACHE: {
                    File file = cacheFile(resourceName);
                    directory = file != null && file.isDirectory();
                } break;
                case FILE: {
                    if(debugEnabled) {
                        File file = new File(resourceName);
                        directory = file.isDirectory();
                    }
                } break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(directory) {
            String index_file = "index.html";
            // For example, a directory request "/assets/ui" redirects to "/assets/ui/index.html".
            if(!request.endsWith("/")) request = StringConcat.concatTwo(request, "/");
            String index = StringConcat.concatTwo(request, index_file);
            String redirect = StringConcat.concatThree("<head><meta http-equiv='Refresh' content='0; URL=", index, "'></head>");
            byte[] contents = redirect.getBytes();
            return new LocalHttpServer.Resource(index, contents);
        }

        // Decided from the request path. Included pieces are read from the same origin as the page
        // unless the include path is absolute.
        if (request.endsWith(".html")) {
            String content = resolveIncludes(resourceName, origin);
            byte[] contents = content.getBytes();
            return new LocalHttpServer.Resource(request, contents);
        }
        else {
            byte[] data = null;
            switch (origin) {
                case ASSETS:{
                    data = GlDrawHelper.readAssetBytes(context, resourceName);
                } break;
                case FILE:{
                    if(debugEnabled) {
                        data = GlDrawHelper.readFileBytes(resourceName);
                    }
                } break;
                case CACHE:{
                    // The name is checked against the cache directory again before the path is
                    // built from getCacheDir.
                    if(cacheFile(resourceName) != null) {
                        String path = context.getCacheDir() + "/" + resourceName;
                        data = GlDrawHelper.readFileBytes(path);
                    }
                } break;
                case ENV:{
                    String entry = resources.entries.get(resourceName);
                    // The existence check above guarantees the key is present here.
                    data = entry.getBytes();
                } break;
            }
            return new LocalHttpServer.Resource(request, data);
        }
    }

    /**
     * Returns null unless debugging is on and the path starts with /debug/. The debug host is cast
     * to SurfaceBinder, so it must be one. Each known command replies with its new value or
     * "Done!", and an unknown command replies with a message naming it.
     */
    public final LocalHttpServer.Resource handleDebug(String request){
        if(!debugEnabled || !request.startsWith("/debug/")) return null;
        final String debug = request.substring("/debug/".length());
        String response = "Done!";
        SurfaceBinder session = (SurfaceBinder) debugHost;
        if(debug.equals("LISTENERS")){
            // Attaches the session again at the scene root with a fresh SessionScope.
            session.attach(session.activity.sceneRoot, new SessionScope(session));
        }

        else if(debug.equals("IPD+")){
            // Each request moves the IPD by 0.01 and marks the wallpaper for a redraw so the
            // change shows.
            session.activity.mainController.setIpd(session.activity.mainController.ipd + 0.01f);
            ((Wallpaper360Window) session.activity.wallpaper).needsRedraw = true;
            response = "" + session.activity.mainController.ipd;
        }

        else if(debug.equals("IPD-")){
            session.activity.mainController.setIpd(session.activity.mainController.ipd - 0.01f);
            ((Wallpaper360Window) session.activity.wallpaper).needsRedraw = true;
            response = "" + session.activity.mainController.ipd;
        }

        else if(debug.equals("DISPLACEMENT+")){
            // eyeSeparation is static, so the 0.1 step affects every projection. The plus case
            // asks the controller view to render, while the minus case marks the wallpaper for a
            // redraw.
            PerspectiveProjection.eyeSeparation += 0.1;
            session.activity.mainController.view.requestRender();
            response = "" + PerspectiveProjection.eyeSeparation;
        }

        else if (debug.equals("DISPLACEMENT-")) {
            PerspectiveProjection.eyeSeparation -= 0.1;
            ((Wallpaper360Window) session.activity.wallpaper).needsRedraw = true;
            response = "" + PerspectiveProjection.eyeSeparation;
        }

        else response = StringConcat.concatTwo("Unknown debug request: ", debug);

        return new LocalHttpServer.Resource(request, response.getBytes());
    }

    /**
     * Replaces each include element with the content it names. Absolute paths (starting with "/")
     * go back through resolve, so they may use any origin prefix, and a missing one becomes empty
     * text. Relative paths are joined to the including file's directory, normalized and read from
     * the same origin, and .html targets are expanded recursively.
     */
    public final String resolveIncludes(String filename, ResourceOrigin origin) {
        String content = readContent(filename, origin);
        final String strOpen  = "<include>";
        final String strClose = "</include>";
        StringBuilder builder = new StringBuilder();
        int start  = 0;
        int openIndex  = 0;
        int closeIndex = 0;
        // The close tag is searched for from the open tag onward. An open tag with no close ends
        // the scan, and the rest of the page is copied unchanged.
        while((openIndex  = content.indexOf(strOpen, start)) != -1 &&
               (closeIndex = content.indexOf(strClose, openIndex)) != -1){
            String include = content.substring(openIndex + strOpen.length(), closeIndex);
            String includedContent;

            if (include.startsWith("/")) {
                LocalHttpServer.Resource resource = resolve(include);
                includedContent = resource == null ? "" : new String(resource.content);
            } else {
                // For example, in "ui/pages/a.html" the include "b.html" becomes
                // "ui/pages/b.html". A file with no parent directory uses the include as given.
                String baseDir  = new File(filename).getParent();
                if(baseDir != null) {
                    baseDir = StringConcat.concatTwo(baseDir, "/");
                } else {
                    baseDir = "";
                }
                include = StringConcat.concatTwo(baseDir, include);
                try {
                    include = new File(include).getCanonicalPath().substring(1); // normalizes the path and drops the leading '/'
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(include.endsWith(".html")) {
                    includedContent = resolveIncludes(include, origin);
                } else {
                    includedContent = readContent(include, origin);
                }
            }

            // Copies the text between the previous include and this one, then the included
            // content.
            builder.append(content.substring(start, openIndex));
            builder.append(includedContent);

            start = closeIndex + strClose.length();
        }

        builder.append(content.substring(start));

        return builder.toString();
    }

    /**
     * Returns null for FILE when debugging is off and for CACHE names that fall outside the cache
     * directory. ENV returns the map value, which is null if the name is absent.
     */
    public final String readContent(String path, ResourceOrigin origin) {
        switch (origin) {
            case ASSETS:
                return GlDrawHelper.readAssetString(context, path);
            case FILE:{
                if(debugEnabled) {
                    byte[] bytes = GlDrawHelper.readFileBytes(path);
                    return new String(bytes);
                }
                else return null;
            }
            case CACHE: {
                if(cacheFile(path) == null) return null;
                String cache = context.getCacheDir() + "/" + path;
                return new String(GlDrawHelper.readFileBytes(cache));
            }
            case ENV:
                return resources.entries.get(path);
        }
        return null;
    }

    /**
     * Canonicalizes both paths so that ".." segments and links are resolved, and accepts only the
     * cache directory itself or something inside it. A name like "../x" returns null. Comparing
     * against base plus a separator keeps a sibling directory such as "cache2" from matching.
     */
    private File cacheFile(String name) {
        File cache = context.getCacheDir();
        File file = new File(cache, name);
        try {
            String base = cache.getCanonicalPath();
            String path = file.getCanonicalPath();
            if (path.equals(base) || path.startsWith(base + File.separator)) return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
