/*
 * Repeats a task on the main thread every 500 ms between start and stop by reposting the same
 * Runnable after each run.
 */
package com.dev.app.fadl.chakir;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second, from start until stop. */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Removing first means two starts never run two interleaved loops. The first tick comes
        // after a delay, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
