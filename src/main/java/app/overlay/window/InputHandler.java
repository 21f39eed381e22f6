/*
 * A ViewNode subtype that declares no members of its own.
 */
package app.overlay.window;

public interface InputHandler extends ViewNode {

}
