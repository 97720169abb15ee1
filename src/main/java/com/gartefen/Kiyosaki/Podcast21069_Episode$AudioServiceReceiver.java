/*
 * Relays audio-service broadcasts to the episode screen. A state change is applied only when it
 * comes from player type 2 and names the same item, at the same index, that the screen shows. Any
 * other state change resets the controls to the idle look. Position updates move the seek bar and
 * store the position in the cache service, track changes switch the shown track, and errors set
 * the ERROR label while the service is bound.
 */
package com.gartefen.Kiyosaki;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21069_Episode$AudioServiceReceiver extends BroadcastReceiver {

    final Podcast21069_Episode episode;
    
    public Podcast21069_Episode$AudioServiceReceiver(Podcast21069_Episode episode) {
        super();
        this.episode = episode;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        
        final String action = intent.getAction();
        
        if ("com.gartefen.Kiyosaki.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.gartefen.Kiyosaki.extra.STATE");
            int playerType = intent.getIntExtra("com.gartefen.Kiyosaki.extra.PLAYER_TYPE", 0);
            AudioItem currentAudioItem = intent.getParcelableExtra("com.gartefen.Kiyosaki.extra.CURRENT_ITEM");
            
            // All of these must hold: player type 2 (the type the episode starts playback with), a
            // loaded playlist, a current item in the broadcast, the playlist's current index equal
            // to the shown track, and isSameItem matching that item.
            if (playerType == 2 &&
                    episode.playlist != null && currentAudioItem != null &&
                    episode.playlist.getCurrentIndex() == episode.currentTrack &&
                    currentAudioItem.isSameItem(episode.playlist.getCurrentItem())) {
                
                // stateName is used unchecked, so a missing or unknown name makes valueOf throw.
                episode.onPlayerStateChanged(PlayerState.valueOf(stateName));
                
                if (PlayerState.valueOf(stateName) == PlayerState.Playing) {
                    episode.updateGoToCurrentItem();
                }
            }
            else {
                // A broadcast about another player or track returns the seek bar to 0, shows the
                // play button and stops the paused-position timer.
                episode.resetSeekBar();
                episode.setPlayingButtons(false);
                episode.stopProgressTimer();
            }
        }
        else if ("com.gartefen.Kiyosaki.broadcast.POSITION_CHANGED".equals(action)) {
            final String fileName = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FILE");
            
            // isCurrentFile rejects null and empty names, so a broadcast without FILE changes
            // nothing.
            final boolean isCurrentFile = episode.isCurrentFile(fileName);
            
            if (isCurrentFile) {
                final int seekPosition = intent.getIntExtra("com.gartefen.Kiyosaki.extra.SEEK_POSITION", 0);
                                        
                if (episode.getSeekBar() != null) {
                    // getSeekBar stores the view in episode.seekBar, so the field is set whenever
                    // the check above passes.
                    episode.seekBar.setProgress(seekPosition);
                    episode.setCurrentTime(FormatUtils.formatPosition(seekPosition));
                }
                
                if (episode.audioCacheService != null) {
                    episode.audioCacheService.setProgress(fileName, seekPosition);
                }
            }
        }
        else if ("com.gartefen.Kiyosaki.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        }
        else if ("com.gartefen.Kiyosaki.broadcast.TRACK_CHANGED".equals(action)) {
            int trackIndex = intent.getIntExtra("com.gartefen.Kiyosaki.extra.TRACK_INDEX", -1);
            
            // Only a different index calls showTrack, which re-reads the item and refreshes every
            // view. The same index is ignored, which avoids redrawing the screen.
            if (trackIndex != episode.currentTrack) {
                episode.showTrack(trackIndex);
            }
        }
        else if ("com.gartefen.Kiyosaki.broadcast.ERROR".equals(action)) {
            if (episode.audioService != null) {
                episode.updateStatusText(DownloadStatus.ERROR);
            }
        }
    }
}
