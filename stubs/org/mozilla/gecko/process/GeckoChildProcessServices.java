// Stand-in for the GeckoView engine, which is not served here: the tree only reads this class's name.
package org.mozilla.gecko.process;

public final class GeckoChildProcessServices {
}
