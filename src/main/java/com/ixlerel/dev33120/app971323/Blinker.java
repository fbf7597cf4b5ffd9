/*
 * Repeats a task every 500 ms on the main looper. start() posts tick at once, tick runs the task
 * and reposts itself while running holds, and stop() clears the flag and removes any pending tick,
 * so the task does not run again after stop().
 */
package com.ixlerel.dev33120.app971323;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task again and again at a fixed interval on the main thread, between start() and stop();
 * the screens use it to blink the current time while playback is paused.
 */
public class Blinker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // The guard keeps a second start() from posting another tick chain, which would run the
        // task twice per interval.
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
