/*
 * Runs downloads one at a time on the IntentService worker thread and reports each stage by
 * broadcast. onHandleIntent reads the source URI, target path, accept header, rejected MIME types
 * and overwrite flag, then calls download. download holds a Wi-Fi lock while HttpDownloader writes
 * the file and sends DOWNLOADING before it connects. ERROR is sent on an IOException, and
 * DOWNLOADED or CANCELLED is sent when the request ends. Cancels arrive through onStartCommand on
 * the main thread and set the volatile cancelled flag and the listener's flag, which the worker
 * reads; onDestroy sets the same flags.
 */
package com.gartefen.Kiyosaki;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Volatile because it is written on the main thread in onStartCommand and onDestroy but read
     * by the worker in onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * The URL of the request now being handled; a CANCEL intent must match it to take effect.
     */
    private volatile String currentUrl;
    /**
     * A new listener is made for each download; the cancel paths set its cancelled field so it can
     * see a stop request.
     */
    ProgressListener listener;        
    
    public FileDownloader() {
        // The name passed to IntentService is used for its worker thread.
        super("FileDownloader");
    }
    
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        // Returns null without any broadcast here; onHandleIntent already rejects null inputs
        // before calling.
        if (fromUri == null || toPath == null) return null;
        
        File outputFile = new File(toPath);
        // When toPath is a directory, the file name is guessed from fromUri and then placed inside
        // that directory.
        if (outputFile.isDirectory()) {
        	// guessFileName is given no content-disposition or MIME type, so the name comes from
        	// the URI alone; a URI ending in /song.mp3 yields song.mp3.
        	String filename = URLUtil.guessFileName(fromUri, null, null);
        	if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
       		outputFile = new File(outputFile, filename);
        }
        // With overwrite false and the file present, there is no network access; the existing file
        // is returned and later reported as DOWNLOADED.
        if (overwrite || !outputFile.exists()) {            
    		WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
            WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
    		
            try {
    			if (wl != null){
    				// Not reference-counted, so a single release frees the lock however many times
    				// it was acquired.
    				wl.setReferenceCounted(false);
    				try{
    					wl.acquire();
    				}
    				catch(UnsupportedOperationException e){
    					// A failed acquire is only logged, and the download goes on without the
    					// lock.
    					e.printStackTrace();
    				}
    			}
    			
	        	String path = outputFile.getAbsolutePath();
	            Intent intent = new Intent();
	            // DOWNLOADING carries the resolved absolute path, which may differ from TO_PATH
	            // when TO_PATH named a directory.
	            intent.setAction("com.gartefen.Kiyosaki.FileDownloader.broadcast.DOWNLOADING");
	            intent.addCategory(Intent.CATEGORY_DEFAULT);
	            intent.putExtra("com.gartefen.Kiyosaki.extra.FROM_URI", fromUri);
	            intent.putExtra("com.gartefen.Kiyosaki.extra.TO_PATH", path);
	    		sendBroadcast(intent);
	        	
				listener = new ProgressListener(this, fromUri);
				
				if (fromUri == null) {
					throw new IllegalArgumentException("spec cannot be null");
				}
				HttpURLConnection conn = HttpDownloader.connect(fromUri, acceptHeader, null, 30000, 60000);
				if (conn != null) {
					if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableType(conn, unacceptableMimeTypes)) { 
						// FileNotFoundException is an IOException, so the catch below turns a
						// rejected content type into an ERROR broadcast.
						throw new FileNotFoundException("Unacceptable content-type.");
					}
					HttpDownloader.download(conn, outputFile, listener);
				}
			} 
            catch (IOException e) {
				e.printStackTrace();
				// A null result tells onHandleIntent not to send DOWNLOADED.
				outputFile = null;
				broadcastError(fromUri, e.getMessage());
			}
            finally{
    	        // The isHeld check covers the case where acquire threw and the lock was never
    	        // taken.
    	        if (wl != null && wl.isHeld()) wl.release();            	
            }
        }
		return outputFile;
    }
    
    private void broadcastCancelled(String requestedUrl) {
        Intent intent = new Intent();
        intent.setAction("com.gartefen.Kiyosaki.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.gartefen.Kiyosaki.extra.FROM_URI", requestedUrl);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);		
    }
    
    private void broadcastError(String requestedUrl, String error) {
        Intent intent = new Intent();
        intent.setAction("com.gartefen.Kiyosaki.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartefen.Kiyosaki.extra.FROM_URI", requestedUrl);
        intent.putExtra("com.gartefen.Kiyosaki.extra.ERROR_MESSAGE", error);
		sendBroadcast(intent);		
    }   
    
    final void broadcastProgress(String requestedUrl, long downloadedBytes, long totalBytes) {
        Intent intent = new Intent();
        intent.setAction("com.gartefen.Kiyosaki.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gartefen.Kiyosaki.extra.FROM_URI", requestedUrl);
        intent.putExtra("com.gartefen.Kiyosaki.extra.PROGRESS_BYTES", downloadedBytes);
        intent.putExtra("com.gartefen.Kiyosaki.extra.TOTAL_BYTES", totalBytes);
		sendBroadcast(intent);    	
    }

    @Override
	public void onDestroy() {
		// Setting both flags before super lets a download still running on the worker see that the
		// service is going away.
		cancelled = true;
		if (listener != null) listener.cancelled = true;
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		currentUrl = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FROM_URI");
		String path = intent.getStringExtra("com.gartefen.Kiyosaki.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.gartefen.Kiyosaki.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.gartefen.Kiyosaki.extra.UNACCEPTABLE_MIME_TYPES"); 
		// Overwrite defaults to true, so a request without the extra replaces any existing file.
		boolean overwrite = intent.getBooleanExtra("com.gartefen.Kiyosaki.extra.OVERWRITE", true);
		if (currentUrl != null && path != null) {
			File file = download(currentUrl, path, acceptHeader, unacceptableMimeTypes, overwrite);
			// Cancellation is checked before the result, so a cancelled request never reports
			// DOWNLOADED even if a file came back.
			if (cancelled) { 
				broadcastCancelled(currentUrl);
			}
			else if (file != null) {
				boolean autoplay = intent.getBooleanExtra("com.gartefen.Kiyosaki.extra.AUTOPLAY", false);
				String fromUri = currentUrl;
				String toPath = file.getAbsolutePath();
	            Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction("com.gartefen.Kiyosaki.FileDownloader.broadcast.DOWNLOADED");
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcastIntent.putExtra("com.gartefen.Kiyosaki.extra.FROM_URI", fromUri);
	            broadcastIntent.putExtra("com.gartefen.Kiyosaki.extra.TO_PATH", toPath);
	            broadcastIntent.putExtra("com.gartefen.Kiyosaki.extra.AUTOPLAY", autoplay);
	    		sendBroadcast(broadcastIntent);				
			}
		} 
		else {
			// A missing URL or path is reported as ERROR; currentUrl may itself be null in that
			// broadcast.
			broadcastError(currentUrl, getString(R.string.error_invalid_parameters));
		}
    }    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	String action = intent.getAction();
			if (action != null && action.equals("com.gartefen.Kiyosaki.FileDownloader.action.CANCEL")) {
				String requestedUrl = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FROM_URI");
				// A null URL cancels whatever is running; a non-empty URL cancels only when it
				// equals currentUrl; an empty string cancels nothing. A URL that is still queued
				// does not match and is ignored.
				if (requestedUrl == null || (requestedUrl.length() > 0 && requestedUrl.equals(currentUrl))) {
					cancelled = true;
					if (listener != null) listener.cancelled = true;
					broadcastCancelled(currentUrl);
					// stopSelf with no start id stops the service whatever requests are still
					// queued.
					stopSelf();
				}
				// A cancel is not queued for onHandleIntent, which would take it for a download
				// without TO_PATH and broadcast ERROR after CANCELLED.
				return START_NOT_STICKY;
			}
    	}
		// Any other intent goes to IntentService, which queues it for onHandleIntent on the worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
    }
}
