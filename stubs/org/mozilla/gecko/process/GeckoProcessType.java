// Stand-in for the GeckoView engine, which is not served here: only the process type the tree names.
package org.mozilla.gecko.process;

public enum GeckoProcessType {
    CONTENT
}
