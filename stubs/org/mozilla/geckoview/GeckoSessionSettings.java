// Stand-in for the GeckoView engine, which is not served here: sessions take no settings of their own.
package org.mozilla.geckoview;

public final class GeckoSessionSettings {
}
