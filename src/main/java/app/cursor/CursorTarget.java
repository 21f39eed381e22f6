package app.cursor;

/**
 * Receives the scrolls, presses and releases of the touch cursor.
 */
public interface CursorTarget {
  void scroll(float x, float y);

  void press();

  void release();
}
