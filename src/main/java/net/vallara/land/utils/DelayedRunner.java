/*
 * Runs a task once after a delay on a given Handler, wrapped so that cancel or a later schedule
 * call stops earlier posts from running. The wrapper runs the task only if it is not cancelled and
 * it is still the current wrapper, and it posts itself again after intervalMs when repeating is
 * set; schedule always passes repeat as false.
 */
package net.vallara.land.utils;

import android.os.Handler;

public class DelayedRunner {
    private long delayMs;
    private long intervalMs;
    private boolean repeating;
    private Handler handler;
    private boolean cancelled;
    private Runnable task;

    /**
     * removeCallbacks needs the current wrapper's reference, so task is cleared only after that.
     * The cancelled flag also stops any copy of the wrapper still queued from running the task.
     */
    public void cancel() {
        cancelled = true;

        // Remove callbacks before clearing task variable
        if (handler != null)
            handler.removeCallbacks(task);
        task = null;
    }

    public void schedule(final Runnable task, int delayMs, Handler handler) {
        scheduleTask(delayMs, 0, false, handler, task);
    }

    private void scheduleTask(int delayMs, int intervalMs, boolean repeat, Handler handler,
                              final Runnable task) {
        this.delayMs = delayMs;
        this.intervalMs = intervalMs;
        repeating = repeat;
        this.handler = handler;
        cancelled = false;

        this.task = new Runnable() {
            @Override
            public void run() {
                // The identity check drops stale wrappers from earlier schedule calls that are
                // still queued, since only the newest wrapper equals this.task.
                if (!cancelled && DelayedRunner.this.task == this) {
                    task.run();

                    if (repeating) {
                        DelayedRunner.this.handler.postDelayed(DelayedRunner.this.task, DelayedRunner.this.intervalMs);
                    }
                }
            }
        };

        this.handler.postDelayed(this.task, delayMs);
    }
}
