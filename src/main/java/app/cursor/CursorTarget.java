package app.cursor;

/**
 * Marker type for cursor receivers; users cast it to the concrete listener.
 */
public interface CursorTarget {
  void scroll(float x, float y);

  void press();

  void release();
}
