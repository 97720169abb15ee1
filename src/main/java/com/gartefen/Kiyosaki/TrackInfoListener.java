/*
 * A callback pair that a TrackInfoTask calls at most once: onTrackInfo with a non-null result, or
 * onError.
 */
package com.gartefen.Kiyosaki;

/**
 * Receives a TrackInfoTask's result on its worker thread for the list screen.
 */
public class TrackInfoListener {

    final Podcast21069 activity;
    final AudioItem item;

    public TrackInfoListener(final Podcast21069 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /* Summary loadTrackInfo posts the result to the UI thread */
    void onTrackInfo(final TrackInfo info) {
        activity.loadTrackInfo(item, info);
    }

    void onError() {
        // Both fields are cleared on the worker thread before the dialog work is posted to the UI
        // thread.
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.runOnUiThread(new TrackInfoErrorRunnable(activity, item));
    }
}
