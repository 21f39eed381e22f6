// Stand-in for the GeckoView engine, which is not served here.
package org.mozilla.geckoview;

public class WebRequestError extends Exception {
    public final int code;
    public final int category;

    public WebRequestError(final int code, final int category) {
        this.code = code;
        this.category = category;
    }
}
