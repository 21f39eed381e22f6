/*
 * Turns touch gestures into cursor scrolls, presses and releases for a CursorTarget. Each move
 * becomes a scaled, accelerated delta, queued as a timestamped sample. drainTask delivers due
 * samples to the target on scheduler frames and re-enqueues itself while samples remain. A quick
 * tap posts a delayed press-release. A second down within 250 ms cancels that post and presses
 * immediately, which starts a drag or, if it is also a quick tap, produces a double click.
 */
package app.cursor;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;
import java.util.Queue;

public class TouchCursorListener implements View.OnTouchListener {
  public FrameScheduler scheduler;
  public float downX, downY, distance, scale;
  public long lastDownTime;
  public Queue<TouchSample> samples = new LinkedList<>();
  public CursorTarget target;
  public int tapCount;

  public Runnable tapTask = () -> {
    target.press();
    target.release();
  };

  public class TouchSample {
    public float dx, dy;
    public long time;

    public TouchSample(float dx, float dy, long time) {
      this.dx = dx;
      this.dy = dy;
      this.time = time;
    }
  }

  public Runnable drainTask = () -> {
    synchronized (samples) {
      long elapsed = SystemClock.uptimeMillis();

      // Samples are delivered in order up to the current time; later samples wait for a following
      // frame.
      for (TouchSample sample; (sample = samples.peek()) != null && sample.time <= elapsed;) {
        target.scroll(sample.dx, sample.dy);
        samples.remove();
      }
      if (samples.size() > 0) {
        scheduler.enqueue(this.drainTask);
      }
    }
  };

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    final int action = event.getAction(),
        scaledTouchSlop = 10, doubleTapTimeout = 250, delayedPressIntervalMillis = 150;
    float x = event.getX(), y = event.getY();
    if (target == null) throw null;
    final long now = SystemClock.uptimeMillis();
    if (action == MotionEvent.ACTION_DOWN) {
      // The window is measured from the previous down, not from the previous up.
      if (now - lastDownTime < doubleTapTimeout) {
        scheduler.remove(tapTask);
        tapCount++;
        target.press();
      } else {
        tapCount = 0;
      }
      lastDownTime = now;
      downX = x;
      downY = y;
      distance = 0;
      return true;
    }
    if (action == MotionEvent.ACTION_UP) {
      synchronized (samples) {
        // Lifting the finger drops any scroll samples that have not yet been delivered.
        samples.clear();
      }
      long pressDuration = now - lastDownTime;
      if (tapCount == 0) {
        if (pressDuration < doubleTapTimeout && distance < scaledTouchSlop) {
          // The delay makes the single click land 250 ms after the down. For example, a 100 ms
          // press posts it 150 ms later, which leaves room for a second down to cancel it.
          scheduler.postDelayed(tapTask, "sendTapTask", doubleTapTimeout - pressDuration);
        }
      } else {
        target.release();
        if (tapCount == 1 && pressDuration < doubleTapTimeout && distance < scaledTouchSlop) {
          target.press();
          target.release();
        }
        // Backdating lastDownTime by 150 ms leaves only 100 ms (250 − 150) for a following down to
        // continue the tap sequence.
        lastDownTime = now - delayedPressIntervalMillis;
      }
      return true;
    }
    if (action != MotionEvent.ACTION_MOVE) {
      return true;
    }
    float dx = x - downX;
    float dy = y - downY;
    float moved = (float) Math.sqrt(dx * dx + dy * dy);
    distance += moved;
    // Jumps of 1000 or more and jitter of 0.01 or less send no scroll, but they still count toward
    // the tap distance.
    if (!(moved < 1000 && moved > 0.01f)) {
      return true;
    }

    float virtualDx = dx / scale;
    float virtualDy = dy / scale;
    // Deltas larger than one unit are raised to the power 1.5 with their sign kept, so 4 becomes 8
    // and −9 becomes −27; smaller deltas stay linear.
    if (virtualDx > 1 || virtualDx < -1) {
      virtualDx = (float) Math.signum(virtualDx) * (float) Math.pow(Math.abs(virtualDx), 1.5f);
    }
    if (virtualDy > 1 || virtualDy < -1) {
      virtualDy = (float) Math.signum(virtualDy) * (float) Math.pow(Math.abs(virtualDy), 1.5f);
    }
    float dxCm = virtualDx * 0.2412f;
    float dyCm = virtualDy * 0.2412f;
    if (target == null) throw null;
    // The deltas are negated, and each sample becomes due 15 ms after the event (150 / 10 in
    // integer arithmetic).
    TouchSample sample = new TouchSample(-dxCm, -dyCm,
        now + delayedPressIntervalMillis / 10);
    synchronized (samples) {
      samples.add(sample);
      // Only an add to an empty queue enqueues drainTask, because a non-empty queue already has a
      // drain task that re-enqueues itself.
      if (samples.size() == 1) {
        scheduler.enqueue(drainTask);
      }
    }
    downX = x;
    downY = y;
    return true;
  }

  public TouchCursorListener(FrameScheduler scheduler, CursorTarget target) {
    this.scheduler = scheduler;
    this.target = target;
    scale = 1.0f;
  }
}
