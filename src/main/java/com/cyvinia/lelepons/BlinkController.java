package com.cyvinia.lelepons;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the given blink step on the main thread every half second between start() and stop().
 */
public class BlinkController {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    /**
     * Each step posts the tick again, so the blink repeats every 500 ms until stop() removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable blink) {
        this.blink = blink;
    }

    public void start() {
        // Removing a pending tick first keeps a second start() from running two chains at once.
        // The first step then runs at once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
