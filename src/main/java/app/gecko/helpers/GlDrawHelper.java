/*
 * Static helpers for a GeckoView-based Android app. They cover GL ES 2.0 texture, buffer, shader
 * and quad drawing; URI offset parsing and relative-reference resolution, where resolveUrl runs
 * parseUriOffsets on both strings and then removeDotSegments on the assembled text; a domain and
 * path block check against an AssetWordSet; asset existence checks and recursive asset copying;
 * SharedPreferences wrappers; messaging WebExtension install and delegate wiring; and
 * compatibility shims for nested scrolling, text appearance, drawable layout direction and
 * LayoutInflater. Shared state lives in static fields: prefs and domainFilter must be assigned
 * before the methods that read them run, and the reflection caches fill on first use.
 * onExtensionRegistered must run before setMessageDelegateWhenReady can attach its delegate, which
 * otherwise re-queues itself. The GL methods act on whatever GL context is current on the calling
 * thread.
 */
package app.gecko.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.os.Build;
import android.os.Trace;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.core.view.NestedScrollingParent;
import androidx.core.view.NestedScrollingParent2;

import app.gecko.session.ExtensionMessageBridge;
import app.cursor.AssetWordSet;
import app.cursor.FrameScheduler;
import app.cursor.Matrix4;
import app.cursor.Quad;
import app.cursor.ShaderProgram;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.mozilla.gecko.process.GeckoChildProcessServices;
import org.mozilla.gecko.process.GeckoProcessType;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;

/**
 * All members are static, and the mutable fields are process-wide state that is read and written
 * without synchronization.
 */
public class GlDrawHelper {
    /**
     * Backing store for saveBoolean, getBooleanPref and saveFloat; it must be assigned before any
     * of them runs, since each dereferences it directly.
     */
    public static SharedPreferences prefs;

    public static AssetWordSet primaryDomainFilter;
    /**
     * Word set consulted by isBlockedUrl; a null value there makes isBlockedUrl throw
     * NullPointerException for any non-null URL.
     */
    public static AssetWordSet domainFilter;

    /**
     * Reflection cache for setDrawableLayoutDirection below API 23: the method stays null if
     * lookup failed or an invoke threw, and the flag records that lookup was tried so it runs at
     * most once.
     */
    public static Method layoutDirectionMethod;
    public static boolean layoutDirectionLookedUp;
    /**
     * Same one-time lookup pattern for forceSetFactory2: the field stays null if LayoutInflater
     * has no such declared field, and the flag stops further lookups.
     */
    public static Field factory2Field;
    public static boolean factory2FieldLookedUp;

    /**
     * Set only by onExtensionRegistered; setMessageDelegateWhenReady keeps re-queuing itself until
     * this flag is true.
     */
    public static boolean messagingExtensionReady = false;
    public static WebExtension messagingExtension;

    /**
     * glGetError returns and clears one flag per call, so only the first pending error is examined
     * here and any others stay queued; errors left by earlier GL calls also surface here.
     */
    public static void checkGlError(final String op) {
        //gl错误
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            // An out-of-memory error throws a RuntimeException with the op alone. Any other error throws a RuntimeException carrying
            // the numeric code.
            if (error == GLES20.GL_OUT_OF_MEMORY) {
                throw new RuntimeException(op);
            }
            throw new RuntimeException(op + ": GLES20 error: " + error);
        }
    }

    /**
     * Generates one texture name, binds it to target, and sets linear filtering with clamp-to-edge
     * wrapping, allocating no storage. checkGlError then throws if any GL error is pending, so
     * callers get an exception instead of a bad name.
     */
    public static int createDefaultTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int texture = textures[0];
        GLES20.glBindTexture(target, texture);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlDrawHelper.checkGlError("generateTexture");
        return texture;
    }
//宽，高
    public static int createTexture(int target, int width, int height, boolean clampToEdge) {
        // Unlike createDefaultTexture, a zero name from glGenTextures is reported with a stack
        // dump and returned as 0, so callers must check for 0. Wrapping defaults to GL_REPEAT on
        // both axes and becomes GL_CLAMP_TO_EDGE on both when clampToEdge is true.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        if(textures[0] == 0) {
            Thread.dumpStack();
            return 0;
        }
        GLES20.glBindTexture(target, textures[0]);
        float wrapT = GLES20.GL_REPEAT;
        float wrapS = clampToEdge ? GLES20.GL_CLAMP_TO_EDGE : wrapT;
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_S, wrapS);
        if(clampToEdge) {
            wrapT = GLES20.GL_CLAMP_TO_EDGE;
        }
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_T, wrapT);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Only GL_TEXTURE_2D gets storage: width x height RGBA bytes with null data, so contents
        // stay undefined until rendered into; a 256x128 texture reserves 256*128*4 = 131072 bytes.
        // Other targets get parameters only.
        if(target == GLES20.GL_TEXTURE_2D) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        }
        return textures[0];
    }

    public static FloatBuffer createFloatBuffer(final float[] array) {
        // Four bytes per float, e.g. 12 floats take 48 bytes; a direct buffer in native byte order
        // is what glVertexAttribPointer needs to read client-side arrays.
        final ByteBuffer byteBuffer =
                ByteBuffer.allocateDirect(array.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        final FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.put(array);
        ((Buffer) floatBuffer).position(0);
        return floatBuffer;
    }

    public static FloatBuffer createFloatBufferFlipped(final float[] array) {
        // The data order is unchanged: flip sets the limit to the number of floats written and the
        // position to 0, giving the same readable content as createFloatBuffer.
        return (FloatBuffer) ((Buffer) ByteBuffer.allocateDirect(array.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().put(array)).flip();
    }

    public static void compileShaderAndAttach(final int type, final String shaderSource, final int program) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderSource);
        GLES20.glCompileShader(shader);
        final int[] rc = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, rc, 0);
        // A failed compile does not stop the shader from being attached; the status only triggers
        // a read of the info log.
        if (rc[0] != GLES20.GL_TRUE) {
            GLES20.glGetShaderInfoLog(shader);
        }
        GLES20.glAttachShader(program, shader);
        // Deleting right after attaching is allowed: GL only marks an attached shader for deletion
        // and frees it when it is detached or the program is deleted, so the program can still
        // link.
        GLES20.glDeleteShader(shader);
        // Draining the error queue means this method never throws, and later checkGlError calls do
        // not report errors raised here.
        GlDrawHelper.clearGlErrors();
    }

    /**
     * Expects the shader's program to be in use and its attribute arrays enabled, since only
     * pointers, uniforms and the draw call are issued here.
     */
    public static void drawQuad(final Quad quad, final Matrix4 projMatrix, final Matrix4 mvMatrix, final ShaderProgram shader, final boolean flip) {
        // Stride 12 is three floats of 4 bytes per vertex; the texture-coordinate stride 8 is two
        // floats. flip selects the quad's flipped texture-coordinate buffer instead of the normal
        // one.
        GLES20.glVertexAttribPointer(shader.positionLoc, 3, GLES20.GL_FLOAT, false, 12, quad.positionBuffer);
        if (shader.useTexCoords) {
            GLES20.glVertexAttribPointer(shader.texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, flip ? quad.flippedTexBuffer : quad.texCoordBuffer);
        }
        // projMatrix goes to matrixLoc and mvMatrix to viewportLoc; swapping the arguments changes
        // the transform the shader applies.
        GLES20.glUniformMatrix4fv(shader.matrixLoc, 1, false, projMatrix.values, 0);
        GLES20.glUniformMatrix4fv(shader.viewportLoc, 1, false, mvMatrix.values, 0);
        // Quad.INDICES.length indices are read as unsigned shorts from the quad's index buffer and
        // drawn as separate triangles.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, Quad.INDICES.length, GLES20.GL_UNSIGNED_SHORT, quad.indexBuffer);
    }

    public static void endTraceSection() {
        // Trace exists only from API 18, so older devices skip it; each call must match an earlier
        // Trace.beginSection on the same thread.
        if (Build.VERSION.SDK_INT >= 18) {
            Trace.endSection();
        }
    }

    public static void clearGlErrors() {
        int error;
        // GL can hold several error flags at once, so the loop reads until GL_NO_ERROR; the
        // message strings are discarded.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            GLU.gluErrorString(error);
        }
    }

    /**
     * Splits a URI string into four offsets: [index of the scheme ':', path start, start of '?' or
     * '#', start of '#' or the length]. The codes 35, 63, 47 and 58 are '#', '?', '/' and ':'. A
     * ':' after the first '/', '?' or '#' is not a scheme separator, so index 0 becomes -1. Null or
     * empty input gives {-1, 0, 0, 0}.
     */
    public static int[] parseUriOffsets(final String s) {
        final int[] array = new int[4];
        if (TextUtils.isEmpty(s)) {
            array[0] = -1;
            return array;
        }
        final int length = s.length();
        final int fragmentIndex = s.indexOf(35);
        int end;
        if ((end = fragmentIndex) == -1) {
            end = length;
        }
        final int queryIndex = s.indexOf(63);
        int queryStart;
        // A '?' after the '#' belongs to the fragment, so it only counts when it lies at or before
        // end.
        if (queryIndex != -1 && queryIndex <= end) {
            queryStart = queryIndex;
        }
        else {
            queryStart = end;
        }
        final int slashIndex = s.indexOf(47);
        int schemeLimit;
        if (slashIndex != -1 && slashIndex <= queryStart) {
            schemeLimit = slashIndex;
        }
        else {
            schemeLimit = queryStart;
        }
        int colonIndex;
        if ((colonIndex = s.indexOf(58)) > schemeLimit) {
            colonIndex = -1;
        }
        // A "//" right after the colon, or at the very start when colonIndex is -1, marks an
        // authority; the path then begins at the next '/' after it, or at the query start if there
        // is none. Without one, the path starts right after the colon, or at 0.
        final boolean hasAuthority = colonIndex + 2 < queryStart && s.charAt(colonIndex + 1) == '/' && s.charAt(colonIndex + 2) == '/';
        int pathStart;
        if (hasAuthority) {
            pathStart = s.indexOf(47, colonIndex + 3);
            if (pathStart == -1 || pathStart > queryStart) {
                pathStart = queryStart;
            }
        }
        else {
            pathStart = colonIndex + 1;
        }
        array[0] = colonIndex;
        array[1] = pathStart;
        array[2] = queryStart;
        array[3] = end;
        return array;
    }

    /**
     * Removes "." and ".." segments in place between offset and limit, shrinking limit by each
     * deletion so it keeps marking the same end of the path; text after limit is kept. Example:
     * "/a/b/../c" with 0 and 9 becomes "/a/c".
     */
    public static String removeDotSegments(final StringBuilder sb, int offset, int limit) {
        if (offset >= limit) {
            return sb.toString();
        }
        // A leading '/' is skipped so it is never deleted; a ".." can then remove text back to,
        // but not past, this position.
        if (sb.charAt(offset) == '/') {
            offset++;
        }
        int i = offset;
        int segmentStart = i;
        while (i <= limit) {
            int nextSegmentStart;
            if (i == limit) {
                nextSegmentStart = i;
            }
            else {
                if (sb.charAt(i) != '/') {
                    ++i;
                    continue;
                }
                nextSegmentStart = i + 1;
            }
            if (i == segmentStart + 1 && sb.charAt(segmentStart) == '.') {
                // "." segment
                sb.delete(segmentStart, nextSegmentStart);
                // Deleting shifts later text left, so limit shrinks by the removed length and the
                // loop rescans from the same segmentStart; "./b" loses two characters and limit
                // drops by 2.
                limit -= nextSegmentStart - segmentStart;
            }
            else {
                if (i == segmentStart + 2 && sb.charAt(segmentStart) == '.' && sb.charAt(segmentStart + 1) == '.') {
                    // ".." segment, removed together with the segment before it
                    i = sb.lastIndexOf("/", segmentStart - 2) + 1;
                    int removeFrom;
                    // Clamping to offset stops a ".." near the start of the path from deleting
                    // anything before it, such as the authority of a full URL.
                    if (i > offset) {
                        removeFrom = i;
                    }
                    else {
                        removeFrom = offset;
                    }
                    sb.delete(removeFrom, nextSegmentStart);
                    limit -= nextSegmentStart - removeFrom;
                }
                else {
                    ++i;
                }
                segmentStart = i;
            }
            i = segmentStart;
        }
        return sb.toString();
    }
//url基本是解析
    public static Uri resolveUrl(String baseUri, String referenceUri) {
        // Null base or reference is treated as an empty string, so null input does not throw here.
        if (baseUri == null) {
            baseUri = "";
        }
        if (referenceUri == null) {
            referenceUri = "";
        }
        final StringBuilder sb = new StringBuilder();
        String result;
        //重写组装一个路径
        //主要是处理一下url相对路径的问题
        final int[] refOffsets = parseUriOffsets(referenceUri);
        // A reference without a scheme is relative and is merged with the base; one with a scheme
        // is used as is apart from dot-segment removal.
        if (refOffsets[0] == -1) {
            final int[] baseOffsets = parseUriOffsets(baseUri);
            // An empty or fragment-only reference yields the base up to its own fragment.
            if (refOffsets[3] == 0) {
                sb.append(baseUri, 0, baseOffsets[3]);
                sb.append(referenceUri);
                result = sb.toString();
            }
            else if (refOffsets[2] == 0) {
                sb.append(baseUri, 0, baseOffsets[2]);
                sb.append(referenceUri);
                result = sb.toString();
            }
            else if (refOffsets[1] != 0) {
                final int schemeEnd = baseOffsets[0] + 1;
                sb.append(baseUri, 0, schemeEnd).append(referenceUri);
                // The reference offsets are shifted by schemeEnd because the base scheme now
                // precedes them in sb.
                result = removeDotSegments(sb, refOffsets[1] + schemeEnd, schemeEnd + refOffsets[2]);
            }
            else if (referenceUri.charAt(refOffsets[1]) == '/') {
                sb.append(baseUri, 0, baseOffsets[1]);
                sb.append(referenceUri);
                result = removeDotSegments(sb, baseOffsets[1], baseOffsets[1] + refOffsets[2]);
            }
            else if (baseOffsets[0] + 2 < baseOffsets[1] && baseOffsets[1] == baseOffsets[2]) {
                sb.append(baseUri, 0, baseOffsets[1]);
                sb.append('/');
                sb.append(referenceUri);
                result = removeDotSegments(sb, baseOffsets[1], baseOffsets[1] + refOffsets[2] + 1);
            }
            else {
                final int lastIndex = baseUri.lastIndexOf(47, baseOffsets[2] - 1);
                int pathEnd;
                if (lastIndex == -1) {
                    pathEnd = baseOffsets[1];
                }
                else {
                    pathEnd = lastIndex + 1;
                }
                sb.append(baseUri, 0, pathEnd).append(referenceUri);
                result = removeDotSegments(sb, baseOffsets[1], pathEnd + refOffsets[2]);
            }
        }
        else {
            sb.append(referenceUri);
            result = removeDotSegments(sb, refOffsets[1], refOffsets[2]);
        }
        // Uri.parse does not validate, so any assembled string yields a Uri.
        return Uri.parse(result);
    }

    public static void ignore(final Throwable t) {
    }

    /**
     * Writes the class's simple name, '{' and the identity hash code in hex, with no closing
     * brace. Anonymous classes have an empty simple name, so the text after the last '.' of the
     * full name is used, e.g. "com.x.Foo$1" becomes "Foo$1".
     */
    public static void appendIdentity(final Object o, final StringBuilder sb) {
        if (o == null) {
            sb.append("null");
        }
        else {
            String name = o.getClass().getSimpleName();
            if (name.length() <= 0) {
                final String fullName = o.getClass().getName();
                final int lastIndex = fullName.lastIndexOf(46);
                name = fullName;
                if (lastIndex > 0) {
                    name = fullName.substring(lastIndex + 1);
                }
            }
            sb.append(name);
            sb.append('{');
            sb.append(Integer.toHexString(System.identityHashCode(o)));
        }
    }

    public static boolean isMarketUrl(final String s) {
        return s.startsWith("market://");
    }

    public static Uri normalizeScheme(final Uri uri) {
        // The Uri must have a scheme; a null scheme makes toLowerCase throw NullPointerException.
        final String scheme = uri.getScheme();
        // Locale.US gives locale-independent lowercasing, avoiding mappings such as the Turkish
        // dotless i.
        final String lowerCase = scheme.toLowerCase(Locale.US);
        Uri normalized = uri;
        // The same Uri instance is returned when the scheme is already lowercase; only a differing
        // scheme rebuilds it.
        if (!lowerCase.equals(scheme)) {
            normalized = uri.buildUpon().scheme(lowerCase).build();
        }
        return normalized;
    }

    public static boolean isWebUrl(final String s) {
        return s.startsWith("http://") || s.startsWith("https://") || s.startsWith("file://") || s.startsWith("content://") || s.startsWith("market://");
    }

    public static boolean isBlockedUrl(final String s) {
        if (s != null) {
            final AssetWordSet filter = domainFilter;
            if (filter == null) {
                // This check sits outside the try, so a missing filter throws NullPointerException
                // to the caller instead of being caught below.
                throw new NullPointerException();
            }
            try {
                final String host = new URI(s).getHost();
                if (host != null) {
                    String domain = host.toLowerCase();
                    final String[] labels = domain.split("\\.");
                    if (labels.length >= 2) {
                        final String topLevel = labels[labels.length - 1];
                        // these top-level domains are always blocked
                        if (topLevel.equals("porn") || topLevel.equals("sex") || topLevel.equals("sexy") || topLevel.equals("adult")
                                || topLevel.equals("dating") || topLevel.equals("xxx")) {
                            return true;
                        }
                        // The last two labels are tested first, so "x.y.example.org" matches an
                        // entry "example.org" whatever its subdomains.
                        if (filter.words.contains(labels[labels.length - 2] + "." + labels[labels.length - 1])) {
                            return true;
                        }
                        // Only one prefix is removed, and the labels were split before this, so
                        // the two-label check above is unaffected.
                        if (domain.startsWith("www.")) {
                            domain = domain.substring(4);
                        } else if (domain.startsWith("m.")) {
                            domain = domain.substring(2);
                        } else if (domain.startsWith("members.")) {
                            domain = domain.substring(8);
                        }
                        if (filter.words.contains(domain)) {
                            return true;
                        }
                        // also match the host followed by up to two path segments
                        final String rest = s.substring(s.toLowerCase().indexOf(domain) + domain.length());
                        // At least two characters are needed because the first one, normally the
                        // '/', is dropped before splitting.
                        if (rest.length() >= 2) {
                            final String[] segments = rest.substring(1).split("/");
                            for (int k = 0; k < 2 && k < segments.length; k++) {
                                domain = domain + "/" + segments[k];
                                if (filter.words.contains(domain)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                // Catches URISyntaxException from malformed input and any other failure during
                // matching; the method then falls through to false.
                ex.printStackTrace();
            }
        }
        return false;
    }

    public static String getDefaultInputMethod(final Context context) {
        // Reads the secure setting "default_input_method"; an unset value gives an empty string
        // rather than null.
        final String string = Settings.Secure.getString(context.getContentResolver(), "default_input_method");
        if (string == null) {
            return "";
        }
        return string;
    }

    public static boolean hasPointerSources(final InputDevice inputDevice) {
        // True when any bit of the mask 0x1E is set in the device's source flags; a device can
        // report several sources at once.
        return (inputDevice.getSources() & 0x1E) != 0x0;
    }

    public static String getProcessClassName(final GeckoProcessType geckoProcessType) {
        String className;
        // Content processes get the suffix "0" appended; all other types get none.
        if (geckoProcessType == GeckoProcessType.CONTENT) {
            className = buildProcessName(geckoProcessType, "0");
        }
        else {
            className = buildProcessName(geckoProcessType);
        }
        return className;
    }

    public static String buildProcessName(final GeckoProcessType geckoProcessType, String... array) {
        // Joins the GeckoChildProcessServices class name, a '$', the process type's toString, then
        // each suffix in order; with no suffixes only the first three parts remain.
        final StringBuilder sb = new StringBuilder(GeckoChildProcessServices.class.getName());
        sb.append("$");
        sb.append(geckoProcessType);
        for (final String s : array) {
            sb.append(s);
        }
        return sb.toString();
    }
    /**
     * An empty path is the asset root and exists. Paths starting with ".." or "/" never exist.
     * Without a trailing '/', any name listed in its parent exists, files included; with one, only
     * a directory does.
     */
    public static boolean assetExists(final AssetManager assetManager, final String path) throws IOException {
        if (path.isEmpty()) {
            return  true;
        } else if (path.startsWith("..") || path.startsWith("/")) {
            return  false;
        } else {
            // File is used only to split the path: getParent gives the directory to list ("" at
            // the root) and getName the entry, with any trailing '/' already dropped.
            final File file = new File(path);
            final String parent = file.getParent();
            String listDir;
            if(parent == null) {
                listDir = "";
            } else {
                listDir = parent;
            }
            // An IOException from list propagates to the caller.
            boolean listed = Arrays.asList(assetManager.list(listDir)).contains(file.getName());
            if(!listed) {
                return false;
            } else if(!path.endsWith("/")) {
                return true;
            } else {
                // For a path ending in '/', a successful open means the entry is a file, so false;
                // FileNotFoundException means it cannot be opened as a file and is taken as a
                // directory.
                String trimmed = path.substring(0, path.length() - 1);
                try {
                    assetManager.open(trimmed).close();
                } catch(FileNotFoundException filenotfoundexception) {
                    return true;
                }
                return false;
            }
        }
    }
//拷贝assets
    public static boolean copyAssets(AssetManager assetManager, String src_dir, String dest_dir) {
        // Copies an asset directory tree recursively. The result is false if listing fails or any
        // entry at any depth fails, but copying still continues with the remaining entries.
        boolean includes_success = true;
        try {
            String[] filelist = assetManager.list(src_dir);
            File filedir = new File(dest_dir);
            // mkdirs also creates missing parents; its result is not checked, so a failure only
            // shows later when the output file is opened.
            filedir.mkdirs();
            for (String file : filelist) {
                boolean file_success = false;
                InputStream in_stream = null;
                OutputStream out_stream = null;
                String src_path = src_dir + '/' + file;
                String dest_path = dest_dir + '/' + file;
                boolean is_dir;
                try {
                    // An entry that cannot be opened as a file is treated as a directory only if
                    // assetExists confirms it. Otherwise it goes through the file branch.
                    assetManager.open(src_path).close();
                    is_dir = false;
                } catch (FileNotFoundException err) {
                    is_dir = assetExists(assetManager, src_path);
                }
                if (is_dir) {
                    // Subdirectories recurse with both paths extended by the entry name.
                    file_success = copyAssets(assetManager, src_path, dest_path);
                } else {
                    try {
                        in_stream = assetManager.open(src_path);
                        File dst_file = new File(dest_path);
                        // createNewFile does nothing for an existing file; FileOutputStream then
                        // truncates it, so existing copies are overwritten.
                        dst_file.createNewFile();

                        out_stream = new FileOutputStream(dest_path);
                        // Transfer bytes from in_stream to out_stream
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in_stream.read(buf)) != -1) {
                            out_stream.write(buf, 0, len);
                        }
                        in_stream.close();
                        out_stream.flush();
                        out_stream.close();
                        file_success = true;
                    } catch (Exception err) {
                        err.printStackTrace();
                    } finally {
                        // The finally block closes the streams on every path, including after an
                        // exception mid-copy.
                        if (in_stream != null) in_stream.close();
                        if (out_stream != null) out_stream.close();
                    }
                }
                if(!file_success) {
                    includes_success = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            includes_success = false;
        }
        return includes_success;
    }

    /**
     * Returns null on any IOException, including a missing file; the array is sized from
     * available() and filled by a single read call.
     */
    public static byte[] readFileBytes(String fname) {
        // Get the file and read it.
        byte[] bytes = null;
        try (InputStream stream = new FileInputStream(fname)) {
            bytes = new byte[stream.available()];
            stream.read(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bytes;
    }

    /**
     * Decodes with the platform default charset; when readAssetBytes returns null for a missing
     * asset, new String throws NullPointerException.
     */
    public static String readAssetString(Context c, String asset_path) {
        return new String(readAssetBytes(c, asset_path));
    }
    /**
     * Same pattern as readFileBytes but opening the path inside the app's assets; returns null on
     * IOException.
     */
    public static byte[] readAssetBytes(Context c, String asset_path) {
        // Get the file and read it.
        byte[] bytes = null;
        try (InputStream stream = c.getAssets().open(asset_path)) {
            bytes = new byte[stream.available()];
            stream.read(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bytes;
    }

    public static File getAssetCacheFile(Context c, String fname) {
        // Only builds the path under the cache directory; nothing is created, so the "assets"
        // subdirectory may need mkdirs before writing.
        return new File(c.getCacheDir(), "assets/" + fname);
    }

    public static Bitmap drawableToBitmap(final Drawable drawable) {
        // A BitmapDrawable yields its own bitmap instead of a newly drawn one.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        final int intrinsicWidth = drawable.getIntrinsicWidth();
        // Drawables without an intrinsic size report -1, and Bitmap.createBitmap rejects
        // non-positive sizes, so such dimensions become 1; a plain color drawable renders into a
        // 1x1 bitmap.
        final int width = intrinsicWidth <= 0 ? 1 : intrinsicWidth;
        final int intrinsicHeight = drawable.getIntrinsicHeight();
        final Bitmap bitmap = Bitmap.createBitmap(width, intrinsicHeight > 0 ? intrinsicHeight : 1, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // setBounds changes the drawable's own bounds to the bitmap size, and other users of the
        // same drawable see the new bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static void saveBoolean(String key, boolean value) {
        // commit writes synchronously and returns success, which is ignored here.
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    public static boolean getBooleanPref(String key, boolean defaultValue) {
        // Returns defaultValue when the key is absent; a value stored under another type makes
        // getBoolean throw ClassCastException.
        return prefs.getBoolean(key, defaultValue);
    }

    public static void saveFloat(String key, float value) {
        // Same synchronous commit as saveBoolean, with the result ignored.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public static void onExtensionRegistered(final WebExtension messagingExtension) {
        GlDrawHelper.messagingExtension = messagingExtension;
        final StringBuilder sb = new StringBuilder();
        sb.append("Registerrrrrreeeeeeeeeeeeeed!: ");
        sb.append(messagingExtension);
        // The extension is stored before the ready flag is set, because setMessageDelegateWhenReady
        // checks the flag first and then reads the field.
        messagingExtensionReady = true;
    }

    /**
     * Reuses an already installed extension with the matching id and version "1.0", wrapped in a
     * completed GeckoResult, and otherwise installs the built-in copy from the app's messaging
     * assets. Neither path sets messagingExtensionReady; only onExtensionRegistered does.
     */
    public static GeckoResult<WebExtension> installMessagingExtension(final GeckoRuntime geckoRuntime, final List<WebExtension> list) {
        final Iterator<WebExtension> iterator = list.iterator();
        GeckoResult<WebExtension> geckoResult = null;
        while (iterator.hasNext()) {
            final WebExtension webExtension = iterator.next();
            // Both id and version must match, so an installed copy with another version leads to a
            // fresh built-in install.
            if (webExtension.id.equals("messaging@example.com") && webExtension.metaData.version.equals("1.0")) {
                geckoResult = GeckoResult.fromValue(webExtension);
                break;
            }
        }

        if(geckoResult == null) {
            geckoResult = geckoRuntime.getWebExtensionController().installBuiltIn("resource://android/assets/messaging/");
        }

        return geckoResult;
    }

    /**
     * Polls for readiness: while the flag is false the call re-enqueues itself on frameScheduler
     * and returns at once, retrying each time the scheduler runs the queued task.
     */
    public static void setMessageDelegateWhenReady(final GeckoSession geckoSession, final WebExtension.PortDelegate portDelegate, final FrameScheduler frameScheduler) {
        if (!GlDrawHelper.messagingExtensionReady) {
            frameScheduler.enqueue(() -> GlDrawHelper.setMessageDelegateWhenReady(geckoSession, portDelegate, frameScheduler));
        }
        else {
            // A set flag with a null extension means onExtensionRegistered was passed null; this
            // is reported as a RuntimeException.
            if (GlDrawHelper.messagingExtension == null) {
                throw new RuntimeException("Can't set messaging delegate when messaging extension is not ready.");
            }
            // ExtensionMessageBridge wraps portDelegate, and "browser" is the native app name the
            // extension's ports must use to reach this delegate.
            geckoSession.getWebExtensionController().setMessageDelegate(GlDrawHelper.messagingExtension, new ExtensionMessageBridge(portDelegate), "browser");
        }
    }

    /**
     * NestedScrollingParent2 receives the type; other parents only hear type 0
     * (ViewCompat.TYPE_TOUCH), and other types are dropped for them.
     */
    public static void dispatchStopNestedScroll(final ViewParent viewParent, final View view, final int type) {
        if (viewParent instanceof NestedScrollingParent2) {
            ((NestedScrollingParent2) viewParent).onStopNestedScroll(view, type);
        }
        else if (type == 0) {
            // From API 21 the framework ViewParent declares the method; a parent built against an
            // older interface lacks it and throws AbstractMethodError, which is caught so
            // scrolling continues.
            if (Build.VERSION.SDK_INT >= 21) {
                try {
                    viewParent.onStopNestedScroll(view);
                }
                catch (AbstractMethodError abstractMethodError) {
                    final StringBuilder sb = new StringBuilder();
                    sb.append("ViewParent ");
                    sb.append(viewParent);
                    sb.append(" does not implement interface method onStopNestedScroll");
                }
            }
            else if (viewParent instanceof NestedScrollingParent) {
                ((NestedScrollingParent)viewParent).onStopNestedScroll(view);
            }
        }
    }

    /**
     * Same dispatch rules as dispatchStopNestedScroll: a typed call for NestedScrollingParent2,
     * and for other parents only type 0, through ViewParent on API 21+ or NestedScrollingParent
     * below.
     */
    public static void dispatchNestedScroll(final ViewParent viewParent, final View view, final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed, final int type) {
        if (viewParent instanceof NestedScrollingParent2) {
            ((NestedScrollingParent2) viewParent).onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        }
        else if (type == 0) {
            if (Build.VERSION.SDK_INT >= 21) {
                try {
                    viewParent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
                }
                catch (AbstractMethodError abstractMethodError) {
                    final StringBuilder sb = new StringBuilder();
                    sb.append("ViewParent ");
                    sb.append(viewParent);
                    sb.append(" does not implement interface method onNestedScroll");
                }
            }
            else if (viewParent instanceof NestedScrollingParent) {
                ((NestedScrollingParent)viewParent).onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
            }
        }
    }

    /**
     * Same dispatch rules; consumed is the caller's array, which the parent fills with the
     * distances it takes.
     */
    public static void dispatchNestedPreScroll(final ViewParent viewParent, final View view, final int dx, final int dy, final int[] consumed, final int type) {
        if (viewParent instanceof NestedScrollingParent2) {
            ((NestedScrollingParent2) viewParent).onNestedPreScroll(view, dx, dy, consumed, type);
        }
        else if (type == 0) {
            if (Build.VERSION.SDK_INT >= 21) {
                try {
                    viewParent.onNestedPreScroll(view, dx, dy, consumed);
                }
                catch (AbstractMethodError abstractMethodError) {
                    final StringBuilder sb = new StringBuilder();
                    sb.append("ViewParent ");
                    sb.append(viewParent);
                    sb.append(" does not implement interface method onNestedPreScroll");
                }
            }
            else if (viewParent instanceof NestedScrollingParent) {
                ((NestedScrollingParent)viewParent).onNestedPreScroll(view, dx, dy, consumed);
            }
        }
    }

    /**
     * Flings carry no type, so there is no NestedScrollingParent2 branch; the result says whether
     * the parent consumed the fling and is false when the parent cannot handle it.
     */
    public static boolean dispatchNestedFling(final ViewParent viewParent, final View view, final float velocityX, final float velocityY, final boolean consumed) {
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                return viewParent.onNestedFling(view, velocityX, velocityY, consumed);
            }
            catch (AbstractMethodError abstractMethodError) {
                final StringBuilder sb = new StringBuilder();
                sb.append("ViewParent ");
                sb.append(viewParent);
                sb.append(" does not implement interface method onNestedFling");
                return false;
            }
        }
        // Below API 21 only androidx NestedScrollingParent parents are asked; any other parent
        // gives false.
        boolean handled = false;
        if (viewParent instanceof NestedScrollingParent) {
            handled = ((NestedScrollingParent)viewParent).onNestedFling(view, velocityX, velocityY, consumed);
        }
        return handled;
    }

    public static void setTextAppearanceCompat(final TextView textView, final int resId) {
        // API 23 added the single-argument setTextAppearance; older versions use the deprecated
        // form that also takes a Context.
        if (Build.VERSION.SDK_INT >= 23) {
            textView.setTextAppearance(resId);
        }
        else {
            textView.setTextAppearance(textView.getContext(), resId);
        }
    }
    /**
     * Below API 23 the hidden Drawable method is reached by reflection, and the lookup runs once
     * per process even if it fails.
     */
    public static boolean setDrawableLayoutDirection(final Drawable drawable, final int layoutDirection) {
        if (Build.VERSION.SDK_INT >= 23) {
            return drawable.setLayoutDirection(layoutDirection);
        }
        if (!GlDrawHelper.layoutDirectionLookedUp) {
            try {
                (GlDrawHelper.layoutDirectionMethod = Drawable.class.getDeclaredMethod("setLayoutDirection", Integer.TYPE)).setAccessible(true);
            }
            catch (NoSuchMethodException ex) {
            }
            GlDrawHelper.layoutDirectionLookedUp = true;
        }
        final Method method = GlDrawHelper.layoutDirectionMethod;
        if (method != null) {
            try {
                method.invoke(drawable, layoutDirection);
                // Returns true once invoke succeeds, whatever the hidden method itself returns.
                return true;
            }
            catch (Exception ex2) {
                // Clearing the cached method after a failed invoke makes every later call return
                // false without retrying reflection.
                GlDrawHelper.layoutDirectionMethod = null;
                return false;
            }
        }
        return false;
    }

    /**
     * Writes the mFactory2 field directly, replacing any factory already set; when the field
     * cannot be found or set, the call does nothing.
     */
    public static void forceSetFactory2(final LayoutInflater layoutInflater, final LayoutInflater.Factory2 factory2) {
        if (!GlDrawHelper.factory2FieldLookedUp) {
            try {
                (GlDrawHelper.factory2Field = LayoutInflater.class.getDeclaredField("mFactory2")).setAccessible(true);
            }
            catch (NoSuchFieldException ex) {}
            GlDrawHelper.factory2FieldLookedUp = true;
        }
        final Field field = GlDrawHelper.factory2Field;
        if (field == null) {
            return;
        }
        try {
            field.set(layoutInflater, factory2);
        }
        catch (IllegalAccessException ex2) {
            final StringBuilder sb = new StringBuilder();
            sb.append("forceSetFactory2 could not set the Factory2 on LayoutInflater ");
            sb.append(layoutInflater);
            sb.append("; inflation may have unexpected results.");
        }
    }

    /**
     * Activity is itself a ContextWrapper, so each wrapper is checked before unwrapping; the walk
     * returns null at the first context that is not a wrapper.
     */
    public static Activity getActivity(Context context)
    {
        for(; (context instanceof ContextWrapper); context = ((ContextWrapper)context).getBaseContext())
        {
            if(context instanceof Activity)
                return (Activity)context;
        }

        return null;
    }
}
