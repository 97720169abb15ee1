/*
 * Runs on the UI thread with a loaded result and swaps the waiting dialog for the info dialog.
 */
package com.gartefen.Kiyosaki;

/**
 * Replaces the "getting track info" dialog with the track info dialog.
 */
public class TrackInfoLoadedRunnable implements Runnable {

    final Podcast21069 activity;
    final AudioItem item;
    final TrackInfo info;

    public TrackInfoLoadedRunnable(final Podcast21069 activity, final AudioItem item, final TrackInfo info) {
        this.activity = activity;
        this.item = item;
        this.info = info;
    }

    public void run() {
        // Stored first, so the info dialog shown two steps later has this item's data to display.
        activity.setTrackInfo(item, info);
        activity.dismissDialog(Podcast21069.DIALOG_GETTING_TRACK_INFO);
        // onPrepareDialog fills the dialog only while showingTrackInfo is set.
        activity.showingTrackInfo = true;
        activity.showDialog(Podcast21069.DIALOG_TRACK_INFO);
    }
}
