/*
 * Relays cache-service broadcasts to the episode screen it was built with. onReceive branches on
 * the intent action. Every branch except LOADED first requires a non-empty URI extra equal to the
 * episode's getCurrentUri, so events about other tracks are dropped. Matching events update the
 * status label, the download progress bar and the cache menu items through the episode's
 * package-private methods. A finished download that carries the autoplay extra starts playback
 * through the audio service.
 */
package com.gartefen.Kiyosaki;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Podcast21069_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * The screen that every branch reads and updates. It is set once in the constructor and never
     * replaced.
     */
    final Podcast21069_Episode episode;
    
    public Podcast21069_Episode$AudioCacheServiceReceiver(Podcast21069_Episode episode) {
        super();
        this.episode = episode;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        
        // LOADED names a cache file rather than a track. The menu is refreshed only for
        // "Podcast21069_cache.dat", the name the episode's onStop saves under, because the menu
        // items depend on what the cache reports as cached or downloading.
        if ("com.gartefen.Kiyosaki.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FILENAME");
            if (fileName != null && fileName.equals("Podcast21069_cache.dat")) {
                episode.updateCacheMenuItems();
            }
        }
        else if ("com.gartefen.Kiyosaki.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FROM_URI");
            // The length test keeps an empty extra from matching the empty string that
            // getCurrentUri returns when no track is shown.
            if (fromUri != null && fromUri.length() > 0 &&
                fromUri.equals(episode.getCurrentUri())) {
            
                episode.updateCacheMenuItems();
            }
        }
        else if ("com.gartefen.Kiyosaki.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                 "com.gartefen.Kiyosaki.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                 
            // DOWNLOADED and ALREADY_IN_CACHE are handled alike. In both cases a local copy now
            // exists, so the progress bar is hidden and the menu items are refreshed before
            // deciding whether to play.
            String fromUri = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 &&
                fromUri.equals(episode.getCurrentUri())) {
                
                episode.hideDownloadProgress();
                episode.updateCacheMenuItems();
                
                // AUTOPLAY defaults to false, so a broadcast without it only marks the item
                // DOWNLOADED. In both paths the status is written to the label and, through
                // updateCacheStatus, to the cache service together with the player's current
                // position.
                boolean autoPlay = intent.getBooleanExtra("com.gartefen.Kiyosaki.extra.AUTOPLAY", false);
                if (autoPlay) {
                    // This intent has the same shape as the one startPlayback builds: the track
                    // index comes from episode.currentTrack and the player type is 2, which the
                    // audio receiver requires before it applies state changes. No SEEK_TO is added
                    // here.
                    Intent startIntent = new Intent("com.gartefen.Kiyosaki.audio.action.PLAY", null, 
                        episode.getApplicationContext(), AudioService.class);
                    episode.updateStatusText(DownloadStatus.PLAYING);
                    episode.updateCacheStatus(fromUri, DownloadStatus.PLAYING);

                    startIntent.putExtra("com.gartefen.Kiyosaki.extra.TRACK_INDEX", episode.currentTrack);
                    startIntent.putExtra("com.gartefen.Kiyosaki.extra.PLAYER_TYPE", 2);

                    // startAudioService sends the intent and also binds the service when the
                    // episode is not yet bound.
                    episode.startAudioService(startIntent);
                }
                else {
                    episode.updateStatusText(DownloadStatus.DOWNLOADED);
                    episode.updateCacheStatus(fromUri, DownloadStatus.DOWNLOADED);
                }
            }
        }
        else if ("com.gartefen.Kiyosaki.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 &&
                fromUri.equals(episode.getCurrentUri())) {

                episode.setStatusMessage(context.getString(R.string.status_deleted));
                
                // The status resets to NONE 4500 ms later, so the deleted message stays readable
                // first. If by then the service reports Playing or Paused, the reset is skipped
                // and the player's status stays.
                if (episode.handler != null) {
                    episode.handler.postDelayed(new Runnable () {
                        public void run() {
                            if (episode.audioService != null) {
                                PlayerState state = episode.audioService.getState();
                           
                                if (state == PlayerState.Playing || 
                                    state == PlayerState.Paused) {

                                    return;
                                }
                            }

                            episode.updateStatusText(DownloadStatus.NONE);
                        }
                    }, 
                    4500);
                }
                
                // The toast uses the episode as its context, not the receiver's context argument.
                Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        }
        else if ("com.gartefen.Kiyosaki.AudioCache.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FROM_URI");
                            
            if (fromUri != null && fromUri.length() > 0 &&
                fromUri.equals(episode.getCurrentUri())) {
                
                episode.updateStatusText(DownloadStatus.CANCELLED);
                episode.updateCacheMenuItems();
            }
        }
        else if ("com.gartefen.Kiyosaki.AudioCache.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FROM_URI");
                            
            if (fromUri != null && fromUri.length() > 0 &&
                fromUri.equals(episode.getCurrentUri())) {
                
                // A non-empty ERROR_MESSAGE is shown through the error_message format string. A
                // missing or empty one falls back to the generic ERROR label.
                String errorMessage = intent.getStringExtra("com.gartefen.Kiyosaki.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                }
                else {
                    episode.updateStatusText(DownloadStatus.ERROR);
                }
                
                episode.updateCacheMenuItems();
            }
        }
        else if ("com.gartefen.Kiyosaki.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // STATUS_CHANGE carries the track URI in the FILE extra, not in FROM_URI.
            final String fileName = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FILE");
            if (fileName != null && fileName.length() > 0 &&
                fileName.equals(episode.getCurrentUri())) {

                final String statusName = intent.getStringExtra("com.gartefen.Kiyosaki.extra.STATUS");
            
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException when the name is not a
                    // DownloadStatus constant, and nothing here catches it.
                    DownloadStatus status = DownloadStatus.valueOf(statusName);
                    
                    episode.updateStatusText(status);
                    episode.updateCacheMenuItems();
                }
            }
        }
    }
}
