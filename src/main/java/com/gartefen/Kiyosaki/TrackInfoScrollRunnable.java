/*
 * Restores the vertical scroll of a track info ScrollView; the horizontal offset is always 0.
 */
package com.gartefen.Kiyosaki;

import android.widget.ScrollView;

/**
 * Puts the track info text back at the scroll offset saved with the instance state.
 */
public class TrackInfoScrollRunnable implements Runnable {

    final Podcast21069 activity;
    final ScrollView scrollView;

    public TrackInfoScrollRunnable(final Podcast21069 activity, final ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    public void run() {
        // Reads trackInfoScrollY when run, not when constructed, so the latest saved value
        // applies.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
