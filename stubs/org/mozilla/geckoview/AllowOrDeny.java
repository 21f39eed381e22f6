// Stand-in for the GeckoView engine, which is not served here.
package org.mozilla.geckoview;

public enum AllowOrDeny {
    ALLOW, DENY
}
