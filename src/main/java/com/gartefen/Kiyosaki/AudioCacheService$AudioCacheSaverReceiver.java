package com.gartefen.Kiyosaki;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* Summary Receive the broadcasts of the cache saver */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	
	/**
	 * Service whose save state and pending switch this receiver updates.
	 */
	final AudioCacheService service;

	/* Summary Create a receiver for the specified service */
	public AudioCacheService$AudioCacheSaverReceiver(final AudioCacheService service) {
		super();
		this.service = service;
	}
	
    /* Summary Report the end of a save and start loading a pending cache file */
    @Override
	public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.gartefen.Kiyosaki.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        	final String filename = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FILENAME");
        	// Only the result for the file being saved counts. Any other file is a stale report.
        	if (filename != null
        			&& filename.equals(service.savingFileName)) {
        		service.broadcastSaved(filename);
        		service.saving = false;
    			service.savingFileName = "";
    			// The pending load starts after a successful save. The later branches start it
    			// after a cancel or an error too, so a selected switch is never left waiting.
    			if (service.pendingFileName != null
    	    			&& service.pendingFileName.length() > 0) {
    				service.startLoad(service.pendingFileName);
        			service.pendingFileName = "";
    			}
        	}
        } else if ("com.gartefen.Kiyosaki.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        	final String filename = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FILENAME");
        	if (filename != null
        			&& filename.equals(service.savingFileName)) {
        		service.broadcastCancelled(filename);
        		service.saving = false;
    			service.savingFileName = "";
    			if (service.pendingFileName != null
    	    			&& service.pendingFileName.length() > 0) {
    				service.startLoad(service.pendingFileName);
        			service.pendingFileName = "";
    			}
        	}
        } else if ("com.gartefen.Kiyosaki.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        	final String filename = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FILENAME");
        	if (filename != null
        			&& filename.equals(service.savingFileName)) {
        		service.broadcastError();
        		service.saving = false;
    			service.savingFileName = "";
        		if (service.pendingFileName != null
    	    			&& service.pendingFileName.length() > 0) {
    				service.startLoad(service.pendingFileName);
        			service.pendingFileName = "";
    			}
        	}
        }
	}
}
