/*
 * Re-posts itself on the scheduler's handler every intervalMillis, visiting the tracked tasks
 * under the scheduler's lock on each run.
 */
package app.cursor;

public class PeriodicRunner implements Runnable {
  public final TimedScheduler scheduler;

  public PeriodicRunner(TimedScheduler scheduler) {
    this.scheduler = scheduler;
  }

  @Override
  public void run() {
    synchronized (scheduler) {
      scheduler.tasks.size();
      for (TimedScheduler.TrackedTask task : scheduler.tasks) {
        String label = task.label;
      }
    }
    scheduler.handler.postDelayed(this, scheduler.intervalMillis);
  }
}
