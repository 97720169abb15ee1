/*
 * Holds an activity and an intent together so that whoever receives the object can perform the
 * start later through start().
 */
package com.gartefen.Kiyosaki;

import android.app.Activity;
import android.content.Intent;

/**
 * An activity start handed to ActivityHooks.startActivity, which performs it with start().
 */
public class PendingActivityStart {

    final Activity activity;
    final Intent intent;

    public PendingActivityStart(final Activity activity, final Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /* Summary Start the held intent from the held activity */
    void start() {
        activity.startActivity(intent);
    }
}
