/*
 * Ends a track-info request that found no selected item: the activity's progress dialog is
 * dismissed and a long toast reports the failure.
 */
package com.gartefen.Kiyosaki;

import android.widget.Toast;

/**
 * Closes the "getting track info" dialog when there is no item to get it for.
 */
public class NoTrackInfoRunnable implements Runnable {

    final Podcast21069 activity;

    public NoTrackInfoRunnable(final Podcast21069 activity) {
        this.activity = activity;
    }

    public void run() {
        activity.dismissDialog(Podcast21069.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
}
