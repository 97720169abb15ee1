/*
 * Clears the track info dialog state when OK is pressed, as TrackInfoCancelListener does for Back.
 */
package com.gartefen.Kiyosaki;

import android.content.DialogInterface;

/**
 * OK closes the track info dialog; the next one starts at the top.
 */
public class TrackInfoOkListener implements DialogInterface.OnClickListener {

    final Podcast21069 activity;

    public TrackInfoOkListener(final Podcast21069 activity) {
        this.activity = activity;
    }

    public void onClick(final DialogInterface dialog, final int which) {
        // Cleared so onPrepareDialog no longer fills the dialog.
        activity.showingTrackInfo = false;
        activity.trackInfoScrollY = 0;
    }
}
