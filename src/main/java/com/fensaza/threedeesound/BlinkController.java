/*
 * Repeats a given tick on the main thread every 500 ms until stopped. The loop runnable posts
 * itself again after each tick, and start first clears any pending post, so repeated starts never
 * stack two loops.
 */
package com.fensaza.threedeesound;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread twice a second between start and stop. */
public class BlinkController {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public BlinkController(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    public void start() {
        handler.removeCallbacks(loop);
        // The first tick comes a full interval after start, not at once.
        handler.postDelayed(loop, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
