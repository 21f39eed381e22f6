/*
 * Adds delayed and cancellable posting to FrameScheduler by wrapping each task in a TrackedTask.
 * Each wrapper adds itself to a shared list when created and removes itself just before it runs.
 * post() and postDelayed() hand the wrapper to the Handler. remove() finds wrappers by the
 * identity of the original Runnable and cancels them. All access to the list synchronizes on the
 * scheduler instance, and a PeriodicRunner is started at construction with the given interval.
 */
package app.cursor;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;

public class TimedScheduler extends FrameScheduler {
  public ArrayList<TrackedTask> tasks = new ArrayList<>();
  public boolean flagEnabled;
  public long intervalMillis;

  public TimedScheduler(Looper looper, long intervalMillis, boolean flagEnabled) {
    super(looper);
    this.flagEnabled = flagEnabled;
    this.intervalMillis = intervalMillis;
    handler.postDelayed(new PeriodicRunner(this), intervalMillis);
  }

  @Override
  public void post(Runnable task, String message) {
    synchronized (this) {
      handler.post(new TrackedTask(task, message));
      if (flagEnabled) {
      }
    }
  }

  @Override
  public void postDelayed(Runnable task, String message, long delayMillis) {
    synchronized (this) {
      handler.postDelayed(new TrackedTask(task, message), delayMillis);
      if (flagEnabled) {
      }
    }
  }

  @Override
  public void remove(Runnable task) {
    synchronized (this) {
      for (Iterator<TrackedTask> iterator = tasks.iterator(); iterator.hasNext(); ) {
        TrackedTask t = iterator.next();
        // Matching by identity cancels every pending wrapper of the task, so a Runnable posted
        // twice has both posts cancelled. A wrapper that is already running has left the list and
        // is not affected.
        if (t.task == task) {
          iterator.remove();
          handler.removeCallbacks(t);
        }
      }
    }
  }

  public class TrackedTask implements Runnable {
    public Runnable task;
    public String label;

    public TrackedTask(Runnable task, String label) {
      this.task = task;
      this.label = label;
      synchronized (TimedScheduler.this) {
        tasks.add(this);
      }
    }

    @Override
    public void run() {
      synchronized (TimedScheduler.this) {
        // Removing the wrapper before running it means remove() never finds a wrapper that is
        // already executing, even if the task re-posts itself.
        tasks.remove(this);
      }
      task.run();
    }
  }
}
