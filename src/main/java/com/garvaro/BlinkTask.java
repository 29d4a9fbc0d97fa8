/*
 * Repeats a task on the main looper. start() posts a tick 500 ms later, and the tick reposts
 * itself while running is set. stop() clears the flag and removes any pending tick.
 */
package com.garvaro;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread until stopped.
 */
final class BlinkTask {

    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {

        @Override
        public void run() {
            task.run();
            // This is checked after the task runs, so a stop() called from inside the task ends
            // the cycle.
            if (running) {
                handler.postDelayed(this, INTERVAL);
            }
        }
    };

    BlinkTask(Runnable task) {
        this.task = task;
    }

    void start() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(tick, INTERVAL);
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
