package com.pridetia.quranaudiolengkap30juz;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at once and then every half second, from start() until stop().
 * The screens flip the current-time view on each tick, so it blinks while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starting a running timer starts it over, so it never runs twice. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
