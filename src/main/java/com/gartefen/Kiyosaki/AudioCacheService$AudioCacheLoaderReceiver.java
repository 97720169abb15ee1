package com.gartefen.Kiyosaki;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* Summary Receive the broadcasts of the cache loader */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	
	/**
	 * Service whose cache and load state this receiver updates.
	 */
	final AudioCacheService service;

	/* Summary Create a receiver for the specified service */
	public AudioCacheService$AudioCacheLoaderReceiver(final AudioCacheService service) {
		super();
		this.service = service;
	}
	
    /* Summary Take over the loaded cache or report a cancelled or failed load */
    @Override
	public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.gartefen.Kiyosaki.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        	final String filename = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FILENAME");
        	// Results for any file other than the one being loaded are ignored as stale.
        	if (filename != null
        			&& filename.equals(service.loadingFileName)) {
        		service.savedFileName = filename;
            	// The loaded map replaces the current cache, and its file becomes the one saved
            	// back on the next switch.
            	service.cache = (AudioCacheMap) intent.getParcelableExtra("com.gartefen.Kiyosaki.extra.AUDIO_CACHE");
                if (filename.equals(service.pendingFileName)) {
                	service.pendingFileName = "";
                }
                // The cache is set before broadcastLoaded, so listeners that query the service
                // right away see the new items.
                service.cache.setListener(new LoadedCacheCallback(this));
                service.broadcastLoaded(filename);
                service.loading = false;
    			service.loadingFileName = "";
        	}
        } else if ("com.gartefen.Kiyosaki.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        	final String filename = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FILENAME");
        	if (filename != null
        			&& filename.equals(service.loadingFileName)) {
        		service.broadcastCancelled(filename);
                service.loading = false;
    			service.loadingFileName = "";
        	}
        } else if ("com.gartefen.Kiyosaki.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        	final String filename = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FILENAME");
        	if (filename != null
        			&& filename.equals(service.loadingFileName)) {
        		service.broadcastError();
                service.loading = false;
    			service.loadingFileName = "";
        	}
        }
	}
}
