/*
 * A UI-thread step that TrackInfoListener.onError posts after a failed track info read.
 */
package com.gartefen.Kiyosaki;

import android.widget.Toast;

/**
 * Closes the "getting track info" dialog and says that the info could not be read.
 */
public class TrackInfoErrorRunnable implements Runnable {

    final Podcast21069 activity;
    final AudioItem item;

    public TrackInfoErrorRunnable(final Podcast21069 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public void run() {
        activity.dismissDialog(Podcast21069.DIALOG_GETTING_TRACK_INFO);
        // The message is error_getting_track_info formatted with the item's title, shown for
        // Toast.LENGTH_LONG.
        Toast.makeText(activity, activity.getString(R.string.error_getting_track_info, item.getTitle()),
                Toast.LENGTH_LONG).show();
    }
}
