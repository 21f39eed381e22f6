/*
 * ViewNode that owns an ordered child list and reports which child holds focus.
 */
package app.overlay.window;

import java.util.ArrayList;

public interface WindowContainer extends ViewNode {
    void addChild(ViewNode child);

    void removeChild(ViewNode child);

    ViewNode getFocusedChild();

    ArrayList<ViewNode> getChildren();
}
