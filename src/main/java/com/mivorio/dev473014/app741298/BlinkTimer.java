/*
 * Repeats a task on the main looper: start() posts the tick 500 ms ahead, each tick runs the task
 * and posts itself again, and stop() removes the pending tick.
 */
package com.mivorio.dev473014.app741298;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop().
 */
final class BlinkTimer {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    /**
     * Only start() reads this flag, so a second start() before stop() cannot queue a second chain
     * of ticks.
     */
    private boolean running;

    private final Runnable tick = new Runnable() {
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkTimer(final Runnable task) {
        this.task = task;
    }

    /**
     * Starts the ticks; does nothing while they already run.
     */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    /**
     * Stops the ticks.
     */
    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
