/*
 * Resets the cursor to half the source's height and width, re-posting itself on the cursor's
 * scheduler until enough sized runs have happened.
 */
package app.cursor;

public class CursorCenterMover implements Runnable {
  public final VirtualCursor cursor;
  public final VirtualCursor.Callback source;
  public int remaining;

  public CursorCenterMover(VirtualCursor cursor, VirtualCursor.Callback source) {
    this.cursor = cursor;
    this.source = source;
    this.remaining = 20;
  }

  @Override
  public void run() {
    int eyeHeight = source.getHeight();
    if (eyeHeight > 0) {
      cursor.reset(eyeHeight * 0.5f, source.getWidth() * 0.5f,
          true, true, true);
      // Runs with zero height do not count. Starting from 20, the post-decrement allows 21 sized
      // resets before the task stops.
      if (remaining-- == 0) return;
    }
    cursor.scheduler.post(this, "VirtualCursor move cursor to screen center");
  }
}
