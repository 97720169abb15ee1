/*
 * Turns every message of the list screen's handler into one run of its refreshRunnable, whatever
 * the message's what code.
 */
package com.gartefen.Kiyosaki;

import android.os.Handler;
import android.os.Message;

/**
 * Handles the messages of the list screen's CallbackHandler: each one redraws the list.
 */
public class ActivityCallback implements Handler.Callback {

    final Podcast21069 activity;

    public ActivityCallback(final Podcast21069 activity) {
        this.activity = activity;
    }

    public boolean handleMessage(final Message msg) {
        // Runs on the handler's looper; returning true means the handler's own handleMessage is
        // skipped.
        activity.refreshRunnable.run();
        return true;
    }
}
