/*
 * Links the list screen to AudioCacheService. On connect it stores the service in the screen,
 * updates its bound and binding flags, points the list adapter at the live cache and asks the
 * service to load the screen's cache file; on disconnect it clears the service and both flags.
 */
package com.gartefen.Kiyosaki;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection of the list screen to AudioCacheService.
 */
public class AudioCacheConnection implements ServiceConnection {

    final Podcast21069 activity;

    public AudioCacheConnection(final Podcast21069 activity) {
        this.activity = activity;
    }

    /* Summary Keep the service, hand it to the list and select this screen's cache file */
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        activity.audioCacheService = ((AudioCacheService.AudioCacheServiceBinder) service).getService();
        activity.audioCacheBound = true;
        activity.audioCacheBinding = false;

        // Without a list adapter yet, no store is attached here.
        final AudioListAdapter adapter = (AudioListAdapter) activity.getListAdapter();
        if (adapter != null) {
            adapter.setAudioCacheStore(activity.audioCacheService);
        }
        // Once this file is loaded, the LOADED broadcast starts PlaylistLoadTask.
        activity.audioCacheService.selectAudio("Podcast21069_cache.dat");
    }

    public void onServiceDisconnected(final ComponentName name) {
        activity.audioCacheService = null;
        activity.audioCacheBound = false;
        activity.audioCacheBinding = false;
    }
}
