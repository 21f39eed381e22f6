/*
 * Posts a runnable to a FrameScheduler after delayMs and ignores repeat schedule calls while a
 * post is pending. The scheduled flag, guarded by this object's lock, is set by schedule, cleared
 * by cancel, and cleared again by the wrapper just before the task runs.
 */
package app.vr;

import app.cursor.FrameScheduler;

public class DelayedTask {
    public FrameScheduler handler;
    public int delayMs;
    public Runnable task;
    public boolean scheduled;
    public String tag;

    public DelayedTask(FrameScheduler newHandler, Runnable newTask, String newTag, int newDelay) {
        this.handler = newHandler;
        this.tag = newTag;
        this.delayMs = newDelay;
        // The wrapper clears scheduled before the task runs, so the task may call schedule again.
        this.task = () -> {
            this.scheduled = false;
            newTask.run();
        };
    }

    /**
     * Removes the pending wrapper only when a post is outstanding; otherwise the call does
     * nothing.
     */
    public void cancel() {
        synchronized (this) {
            if (this.scheduled) {
                this.handler.remove(this.task);
                this.scheduled = false;
            }
        }
    }

    public void schedule() {
        synchronized (this) {
            if (this.scheduled) {
                return;
            }
            this.scheduled = true;
        }
        this.handler.postDelayed(this.task, this.tag, this.delayMs);
    }
}
