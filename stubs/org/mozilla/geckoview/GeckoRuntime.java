// Stand-in for the GeckoView engine, which is not served here: one runtime holds the context its
// built-in extensions are read from.
package org.mozilla.geckoview;

import android.content.Context;

public final class GeckoRuntime {
    final Context context;
    private final WebExtensionController webExtensionController = new WebExtensionController(this);

    private GeckoRuntime(final Context context) {
        this.context = context;
    }

    public static GeckoRuntime create(final Context context) {
        return new GeckoRuntime(context);
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }
}
