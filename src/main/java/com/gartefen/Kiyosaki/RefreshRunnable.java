/*
 * Makes the list screen re-read its adapter so the rows show changed state; it does nothing before
 * an adapter is set.
 */
package com.gartefen.Kiyosaki;

import android.widget.BaseAdapter;

/**
 * Redraws the rows of the list screen.
 */
public class RefreshRunnable implements Runnable {

    final Podcast21069 activity;

    public RefreshRunnable(final Podcast21069 activity) {
        this.activity = activity;
    }

    public void run() {
        final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
