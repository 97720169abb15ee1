package com.gartefen.Kiyosaki;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* Summary Receive the broadcasts of the file downloader */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	
	/**
	 * Service whose cache items this receiver updates.
	 */
	final AudioCacheService service;

	/* Summary Create a receiver for the specified service */
	public AudioCacheService$FileDownloaderReceiver(final AudioCacheService service) {
		super();
		this.service = service;
	}
	
    /* Summary Update the cache item specified in the fromUri of the broadcast */
    @Override
	public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.gartefen.Kiyosaki.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        	final String fromUri = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FROM_URI");
        	if (fromUri != null
        			&& fromUri.length() > 0) {
        		// Reports for uris not in the current cache are dropped, such as items that were
        		// not in a cache loaded in the meantime.
        		if (service.cache.contains(fromUri)) {
        			final String toPath = intent.getStringExtra("com.gartefen.Kiyosaki.extra.TO_PATH");
        			service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADING);
                	service.broadcastDownloading(fromUri, toPath);
        		}
        	}
        }
        if ("com.gartefen.Kiyosaki.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        	final String fromUri = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FROM_URI");
        	if (fromUri != null
        			&& fromUri.length() > 0) {
        		if (service.cache.contains(fromUri)) {
        			final String toPath = intent.getStringExtra("com.gartefen.Kiyosaki.extra.TO_PATH");
        			// The item is marked cached before DOWNLOADED is broadcast, so a listener that
        			// checks isCached sees true.
        			service.cache.setCached(fromUri, true);
        			service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADED);
        			final boolean autoPlay = intent.getBooleanExtra("com.gartefen.Kiyosaki.extra.AUTOPLAY", false);
                	service.broadcastDownloaded(fromUri, toPath, autoPlay);
        		}
        	}
        } else if ("com.gartefen.Kiyosaki.FileDownloader.broadcast.CANCELLED".equals(action)) {
        	final String fromUri = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FROM_URI");
        	if (fromUri != null
        			&& fromUri.length() > 0) {
        		if (service.cache.contains(fromUri)) {
        			// A cancel only sets the status and sends no broadcast of its own.
        			service.cache.setStatus(fromUri, DownloadStatus.CANCELLED);
        		}
        	}
        } else if ("com.gartefen.Kiyosaki.FileDownloader.broadcast.ERROR".equals(action)) {
        	final String fromUri = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FROM_URI");
        	if (fromUri != null
        			&& fromUri.length() > 0) {
        		if (service.cache.contains(fromUri)) {
        			service.cache.setStatus(fromUri, DownloadStatus.ERROR);
        			final String errorMessage = intent.getStringExtra("com.gartefen.Kiyosaki.extra.ERROR_MESSAGE");
                	// When the downloader gave no message, the generic error with an empty FILE is
                	// sent.
                	if (errorMessage != null && errorMessage.length() > 0) {
                		service.broadcastErrorMessage(fromUri, errorMessage);
                	} else {
                		service.broadcastError();
                	}
        		}
        	}
        }
	}
}
