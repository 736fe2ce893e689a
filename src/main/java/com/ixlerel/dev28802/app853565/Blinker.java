/*
 * Repeats an action on the main thread: start() posts a tick that runs the action and reposts
 * itself every 500 ms, and stop() removes the pending tick to end the chain.
 */
package com.ixlerel.dev28802.app853565;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every half second on the main thread between start() and stop().
 */
class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    Blinker(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    void start() {
        // The flag keeps a repeated start() from posting a second, parallel chain of ticks.
        if (!running) {
            running = true;
            // The first run comes one interval after start(), not at once.
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
