/*
 * Runs a Runnable once on a Handler after a delay and lets it be cancelled; the wrapper checks
 * both the cancelled flag and the runnable field, so a run that fires after cancel does nothing.
 */
package com.tormerio.remoteconfig;

import android.os.Handler;

public class DelayedTask {
    private Handler handler;
    private Runnable runnable;
    private long delay;
    private long interval;
    private boolean repeating;
    private boolean cancelled;

    public void cancel() {
        cancelled = true;
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        runnable = null;
    }

    public void schedule(final Runnable action, int delay) {
        // new Handler() binds to the calling thread's Looper, so schedule must be called on a
        // Looper thread, and the action runs there.
        startTask(delay, 0, false, new Handler(), action);
    }

    private void startTask(int delay, int interval, boolean isRepeat, Handler handler, final Runnable action) {
        this.interval = interval;
        this.delay = delay;
        this.repeating = isRepeat;
        this.handler = handler;

        this.cancelled = false;
        this.runnable = new Runnable() {
            @Override
            public void run() {
                if (!cancelled && runnable != null) {
                    action.run();
                    if (repeating) {
                        DelayedTask.this.handler.postDelayed(DelayedTask.this.runnable, interval);
                    }
                }
            }
        };

        this.handler.postDelayed(runnable, delay);
    }
}
