/*
 * Handles the user backing out of the track-info dialog: Podcast21069's background lookup is
 * stopped and the item it was for is forgotten.
 */
package com.gartefen.Kiyosaki;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" dialog stops the running task.
 */
public class GettingTrackInfoCancelListener implements DialogInterface.OnCancelListener {

    final Podcast21069 activity;

    public GettingTrackInfoCancelListener(final Podcast21069 activity) {
        this.activity = activity;
    }

    public void onCancel(final DialogInterface dialog) {
        // The null check lets a second cancel pass without effect.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.trackInfoTask = null;
        }
        activity.trackInfoItem = null;
    }
}
