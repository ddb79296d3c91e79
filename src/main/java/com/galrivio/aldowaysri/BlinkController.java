/*
 * Repeats a task every half second on the main thread. start posts the tick at once, and each tick
 * runs the task and then reposts itself until stop removes it.
 */
package com.galrivio.aldowaysri;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task every half second on the main thread, from start until stop.
 */
public class BlinkController {

    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    public void start() {
        // Removing the tick first keeps a second start from running two tick chains.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
