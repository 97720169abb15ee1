/*
 * Mirrors file-downloader broadcasts for the track the episode currently shows. Each branch
 * compares the FROM_URI extra with getCurrentUri and ignores other tracks. A progress event writes
 * a byte-count status line and fills the download progress bar. Cancel and error events set a
 * status, hide the bar and refresh the cache menu items.
 */
package com.gartefen.Kiyosaki;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21069_Episode$FileDownloaderReceiver extends BroadcastReceiver {

    /**
     * The screen that each matching broadcast updates; set once in the constructor.
     */
    final Podcast21069_Episode episode;
    
    public Podcast21069_Episode$FileDownloaderReceiver(Podcast21069_Episode episode) {
        super();
        this.episode = episode;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        
        if ("com.gartefen.Kiyosaki.FileDownloader.broadcast.PROGRESS".equals(action)) {
            final String fromUri = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FROM_URI");
            
            if (fromUri != null && fromUri.length() > 0 &&
                fromUri.equals(episode.getCurrentUri())) {
                long bytesRead = intent.getLongExtra("com.gartefen.Kiyosaki.extra.PROGRESS_BYTES", 0L);
                long fileSize = intent.getLongExtra("com.gartefen.Kiyosaki.extra.TOTAL_BYTES", 0L);
                
                // TOTAL_BYTES defaults to 0, meaning the size is unknown; then only the bytes read
                // are shown and the bar is left alone. With a known size, both counts go through
                // toProgressUnits before setDownloadProgress, which hides the bar once progress
                // reaches the total.
                if (fileSize > 0L) {
                    episode.setStatusMessage(FormatUtils.formatByteProgress(context, bytesRead, fileSize, context.getString(R.string.downloading_x_of_y_bytesize)));
                    episode.setDownloadProgress(FormatUtils.toProgressUnits(bytesRead), FormatUtils.toProgressUnits(fileSize));
                }
                else {
                    episode.setStatusMessage(FormatUtils.formatByteCount(context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
                }
                
                // The menu is refreshed on each progress event so the download and cancel items
                // follow the cache status while the transfer runs.
                episode.updateCacheMenuItems();
            }
        }
        else if ("com.gartefen.Kiyosaki.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String fromUri = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FROM_URI");
                            
            if (fromUri != null && fromUri.length() > 0 &&
                fromUri.equals(episode.getCurrentUri())) {
                
                episode.updateStatusText(DownloadStatus.CANCELLED);
                episode.hideDownloadProgress();
                episode.updateCacheMenuItems();
            }
        }
        else if ("com.gartefen.Kiyosaki.FileDownloader.broadcast.ERROR".equals(action)) {
            final String fromUri = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FROM_URI");
            
            if (fromUri != null && fromUri.length() > 0 &&
                fromUri.equals(episode.getCurrentUri())) {
                
                // A non-empty ERROR_MESSAGE is shown through the error_message format string;
                // otherwise the generic ERROR label is used.
                String errorMessage = intent.getStringExtra("com.gartefen.Kiyosaki.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                }
                else {
                    episode.updateStatusText(DownloadStatus.ERROR);
                }
                
                // The bar is hidden after the status is set, so the error text replaces the last
                // progress line.
                episode.hideDownloadProgress();
                episode.updateCacheMenuItems();
            }
        }
    }
}
