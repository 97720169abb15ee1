/*
 * Repeats a runnable on the main thread until a flag is cleared.
 */
package com.gartefen.Kiyosaki;

import android.os.Handler;
import android.os.Looper;

/**
 * While running, runs a runnable on the main thread every interval. The owner starts it by posting
 * task with the interval and setting running, and stops it by removing task and clearing running.
 */
public class RepeatingTimer {

    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable task;
    long interval = 1000;
    boolean running;

    public RepeatingTimer(final Runnable runnable) {
        this.task = new Runnable() {
            public void run() {
                runnable.run();
                // Checked after each run, so clearing running lets the current run finish and
                // stops the next. interval is read at each repost, so a change takes effect from
                // the next run.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
