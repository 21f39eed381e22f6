/*
 * Runs queued tasks once each on the next display frame. enqueue() adds a task to a pending list
 * from any thread. doFrame() moves the pending tasks into a running list under a lock and then
 * runs them. The frame callback re-posts itself on every frame. Timed posting and removal go
 * through the Handler on the given looper and are implemented by subclasses.
 */
package app.cursor;

import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.util.ArrayList;
import java.util.Iterator;

public class FrameScheduler implements Choreographer.FrameCallback {
  public Choreographer choreographer;
  public Handler handler;
  public ArrayList<Runnable> pending = new ArrayList<>();
  public ArrayList<Runnable> running = new ArrayList<>();

  public FrameScheduler(Looper looper) {
    choreographer = Choreographer.getInstance();
    handler = new Handler(looper);
    choreographer.postFrameCallback(this);
  }

  // Only supported by subclasses.
  public void post(Runnable task, String message) {
    throw null;
  }

  // Only supported by subclasses.
  public void postDelayed(Runnable task, String message, long delayMillis) {
    throw null;
  }

  public void enqueue(Runnable task) {
    synchronized (pending) {
      pending.add(task);
    }
  }

  // Only supported by subclasses.
  public void remove(Runnable task) {
    throw null;
  }

  @Override
  public void doFrame(long unusedFrameTimeNanos) {
    choreographer.postFrameCallback(this);
    // Swapping the lists under the pending lock lets tasks or other threads enqueue during the
    // run. Those tasks go to pending and run on the next frame instead of changing the list being
    // iterated.
    synchronized (pending) {
      running.clear();
      running.addAll(pending);
      pending.clear();
    }
    synchronized (running) {
      for (Iterator<Runnable> iterator = running.iterator(); iterator.hasNext();) {
        iterator.next().run();
        iterator.remove();
      }
    }
  }
}
