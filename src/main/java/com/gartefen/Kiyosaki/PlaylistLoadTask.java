/*
 * Hands the bound cache service to the list adapter on the main thread, with a cancel that stops
 * both a queued run and one not yet begun.
 */
package com.gartefen.Kiyosaki;

import android.os.Handler;
import android.os.Looper;

/**
 * Started when this screen's cache file has been loaded: gives the list the loaded cache on the UI
 * thread. Held by the activity so that onStop can cancel it.
 */
public class PlaylistLoadTask implements Runnable {

    final Podcast21069 activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    public PlaylistLoadTask(final Podcast21069 activity) {
        this.activity = activity;
    }

    void execute() {
        // Posting to the main looper puts the adapter change on the UI thread, whatever thread
        // calls execute.
        handler.post(this);
    }

    boolean cancel(final boolean mayInterruptIfRunning) {
        // The flag stops a run that has already left the queue; removeCallbacks drops one still
        // waiting.
        cancelled = true;
        handler.removeCallbacks(this);
        return true;
    }

    public void run() {
        final AudioListAdapter adapter = (AudioListAdapter) activity.getListAdapter();
        // As in refreshListAdapter, the store is only replaced by a bound service.
        if (!cancelled && adapter != null && activity.audioCacheService != null) {
            adapter.setAudioCacheStore(activity.audioCacheService);
        }
    }
}
