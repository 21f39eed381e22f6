// Stand-in for the GeckoView engine, which is not served here: it keeps the runtime's installed
// extensions; a built-in one is read from its manifest under the app's assets.
package org.mozilla.geckoview;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Only lists and installs built-in extensions, reading their manifests from the app's assets when
 * called; the engine's controller also installs from other sources, uninstalls and updates
 * extensions, which this stub cannot do.
 */
public class WebExtensionController {
    private static final String ASSETS = "resource://android/assets/";
    private final GeckoRuntime runtime;
    private final List<WebExtension> installed = new ArrayList<>();

    WebExtensionController(final GeckoRuntime runtime) {
        this.runtime = runtime;
    }

    public GeckoResult<List<WebExtension>> list() {
        return GeckoResult.fromValue(new ArrayList<>(installed));
    }

    public GeckoResult<WebExtension> installBuiltIn(final String uri) {
        try (InputStream in = runtime.context.getAssets().open(uri.substring(ASSETS.length()) + "manifest.json")) {
            final JSONObject manifest = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            final JSONObject settings = manifest.has("browser_specific_settings")
                    ? manifest.getJSONObject("browser_specific_settings")
                    : manifest.getJSONObject("applications");
            final WebExtension extension = new WebExtension(uri, settings.getJSONObject("gecko").getString("id"),
                    manifest.getString("version"), true);
            installed.add(extension);
            return GeckoResult.fromValue(extension);
        } catch (Exception e) {
            return GeckoResult.fromException(e);
        }
    }
}
