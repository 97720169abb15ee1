/*
 * Hands the bound AudioService to the list screen and keeps the screen's service, bound and
 * pending fields in step: connecting fills all three and redraws, disconnecting empties them.
 */
package com.gartefen.Kiyosaki;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.BaseAdapter;

/**
 * Connection of the list screen to AudioService.
 */
public class AudioServiceConnection implements ServiceConnection {

    final Podcast21069 activity;

    public AudioServiceConnection(final Podcast21069 activity) {
        this.activity = activity;
    }

    /* Summary Keep the service and redraw what depends on it: the playing row and the menu */
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // The fields are set before the redraw below, so the rows and menu rebuilt there already
        // see the service.
        activity.audioService = ((AudioService.AudioServiceBinder) service).getService();
        activity.audioServiceBound = true;
        activity.serviceBindPending = false;

        // With no adapter yet, only the menu is refreshed.
        final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        activity.invalidateOptionsMenu();
    }

    /* Summary Clearing the pending flag lets the next onStart bind again */
    public void onServiceDisconnected(final ComponentName name) {
        activity.audioService = null;
        activity.audioServiceBound = false;
        activity.serviceBindPending = false;
    }
}
