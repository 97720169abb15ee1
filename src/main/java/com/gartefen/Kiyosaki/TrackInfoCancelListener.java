/*
 * Resets the activity's track info dialog state when the dialog is cancelled.
 */
package com.gartefen.Kiyosaki;

import android.content.DialogInterface;

/**
 * Back closes the track info dialog as OK does.
 */
public class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

    final Podcast21069 activity;

    public TrackInfoCancelListener(final Podcast21069 activity) {
        this.activity = activity;
    }

    public void onCancel(final DialogInterface dialog) {
        activity.showingTrackInfo = false;
        // Zero so the next dialog opens scrolled to the top.
        activity.trackInfoScrollY = 0;
    }
}
