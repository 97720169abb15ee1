/*
 * An activity that shows one episode of the current playlist: its title, date, description, track
 * position, seek bar and play/pause controls, plus menus to stream, download, cancel, delete, stop
 * and rewind. onStart loads the playlist, shows the track, reads the play mode, binds AudioService
 * and AudioCacheService, and registers the three broadcast receivers. onStop saves the cache,
 * unbinds both services and unregisters the receivers, so services and receivers are held only
 * while the activity is started. The service fields are null until their connection callbacks run,
 * so most methods check them and fall back to startService intents. Clicks, menu choices,
 * connection callbacks and broadcasts all feed updateStatusText, updateSeekBar and
 * updateCacheMenuItems.
 */
package com.gartefen.Kiyosaki;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast21069_Episode extends SherlockActivity {
    
    /**
     * -1 means the action bar title has not been looked up yet. onCreate asks ActionBarHelper
     * once, and a negative result falls back to app_name.
     */
    int titleIndex = -1;
    
    /**
     * Shared by all instances and used only to load the "list" resource for the action bar.
     */
    private static ResourceLoader resourceLoader = new ResourceLoader();
    /**
     * The view fields are looked up with findViewById on first use. onStop clears statusTextView
     * and seekBar, so those two are looked up again after a restart.
     */
    private TextView statusTextView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ImageView backgroundImage;
    /**
     * Package-private so the receivers' calls to setDownloadProgress and hideDownloadProgress can
     * share it; both methods look it up lazily.
     */
    ProgressBar downloadProgress;
    
    /**
     * These menu items are set in onCreateOptionsMenu and stay null until the options menu exists,
     * so every method that toggles them checks for null first.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    /**
     * The bound flag and the pending flag together stop onStart and startAudioService from binding
     * twice. pending is set before bindService and cleared by the connection callback or by
     * onStop.
     */
    boolean audioServiceBound;
    private boolean serviceBindPending;
    /**
     * Null before onServiceConnected and again after onStop or a disconnect; callers check it
     * before use.
     */
    AudioService audioService;
    
    /**
     * Starts false and is static. It gates the download items in onPrepareOptionsMenu and the
     * download entries in the context menu.
     */
    private static boolean downloadEnabled = false;
    boolean audioCacheServiceBound;
    private boolean audioCacheBindPending;
    AudioCacheService audioCacheService;
    
    /**
     * Taken from Podcast21069_PlaylistManager in onStart or onNewIntent. While it is null, nothing
     * can be shown or played.
     */
    Playlist playlist;
    /**
     * Index of the shown track in playlist, or -1 until showTrack accepts an index. It is saved as
     * "Track" in onSaveInstanceState.
     */
    int currentTrack = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item.
     */
    private boolean showShareItem = false;
    
    /**
     * Replaced in every onStart by the preferred default. A click plays in this mode, while the
     * MENU_STREAM item always forces STREAM.
     */
    PlayMode playMode = PlayMode.STREAM;
    /**
     * Main-thread handler used for the delayed status reset after a cached file is deleted.
     */
    final Handler handler = new Handler();
    
    private ServiceConnection audioServiceConnection;
    private ServiceConnection audioCacheServiceConnection;
    
    /**
     * Each receiver exists only between onStart and onStop; null means it is not registered.
     */
    private Podcast21069_Episode$AudioServiceReceiver audioServiceReceiver;
    private Podcast21069_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    private Podcast21069_Episode$AudioCacheServiceReceiver audioCacheServiceReceiver;
    
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Periodic task that shows the player position while paused. startProgressUpdates posts it and
     * stopProgressTimer removes it.
     */
    private RepeatingTimer progressTimer;
    
    /**
     * Builds the click listeners, both service connections and the progress timer before onCreate
     * runs, so onCreate and onStart can attach and bind them straight away.
     */
    public Podcast21069_Episode() {
        super();
        
        this.currentTrack = -1;
        this.audioServiceBound = false;
        this.audioCacheServiceBound = false;
        this.audioCacheBindPending = false;
        this.serviceBindPending = false;
        this.playlist = null;
        
        this.playClickListener = new PlayClickListener(this);
        this.pauseClickListener = new PauseClickListener(this);
        this.audioServiceConnection = new AudioServiceConnection(this);
        this.audioCacheServiceConnection = new AudioCacheServiceConnection(this);
        
        this.seekBar = null;
        this.currentTimeView = null;
        this.progressTimer = new RepeatingTimer(new ProgressChecker(this));
    }
    
    /**
     * Adds an entry only when its id is not already in the menu, so an id reached by two branches
     * still appears once.
     */
    private static void addMenuItem(ContextMenu menu, int menuItem, int labelResourceID) {
        if (menu.findItem(menuItem) == null) {
            menu.add(0, menuItem, 0, labelResourceID);
        }
    }
    
    /**
     * The bar is hidden as soon as progress reaches total. For example, 40 of 100 shows the bar at
     * 40%, and 100 of 100 hides it. The values are the units returned by
     * FormatUtils.toProgressUnits.
     */
    void setDownloadProgress(int progress, int total) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        
        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);
            
            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Maps a player state to the controls and the status label. Playing redraws the seek bar and
     * stops the paused-position timer; Paused starts that timer; Stopped resets the seek bar. For
     * Playing and Stopped, resolveStatus lets the cache status win unless it is NONE.
     */
    void onPlayerStateChanged(PlayerState newState) {
        setPlayingButtons(newState == PlayerState.Playing);

        if (newState == PlayerState.Playing) {
            updateSeekBar();
            stopProgressTimer();
            
            DownloadStatus status = resolveStatus(getCurrentUri(), DownloadStatus.PLAYING);
            updateStatusText(status);
        }
        else if (newState == PlayerState.Paused) {
            startProgressUpdates();
            updateStatusText(DownloadStatus.PAUSED);
        }
        else if (newState == PlayerState.Stopped) {
            resetSeekBar();
            stopProgressTimer();
            
            DownloadStatus status = resolveStatus(getCurrentUri(), DownloadStatus.STOPPED);
            updateStatusText(status);
        }
        else if (newState == PlayerState.Preparing) {
            // Preparing shows the buffering text only for a remote item that is not cached, or
            // when the cache service is unbound. A local or cached item keeps its current text.
            stopProgressTimer();
            
            if (this.playlist != null) {
                AudioItem currentAudioItem = this.playlist.getItem(currentTrack);
                
                if (currentAudioItem != null && currentAudioItem.isRemote() && 
                    (audioCacheService == null || !audioCacheService.isCached(currentAudioItem.getUri()))) {
                
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }
    
    /**
     * Writes nothing without a file name, the cache service and a playlist. With the audio service
     * bound, the status is stored together with the player's position. Without it, savedPosition
     * stays -1 and only the status is stored.
     */
    void updateCacheStatus(final String fileName, final DownloadStatus newStatus) {
        if (fileName != null && audioCacheService != null && playlist != null) {
            int savedPosition = -1;
            
            if (audioService != null) {
                savedPosition = audioService.getPosition();
            }

            if (savedPosition != -1) {
                audioCacheService.setItemStatus(fileName, savedPosition, newStatus);
            }
            else {
                audioCacheService.setStatus(fileName, newStatus);
            }
        }
    }
    
    /**
     * STOPPED and READY clear the label instead of showing their text; every other status shows
     * its getLabel text.
     */
    void updateStatusText(DownloadStatus status) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        
        if (statusTextView != null) {
            if (status == DownloadStatus.STOPPED || status == DownloadStatus.READY) {
                statusTextView.setText("");
            }
            else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }
    
    private void startPlayback(PlayMode playMode) {
        // Without a playlist or a valid currentTrack, nothing happens. When the service is bound,
        // it is given the playlist, reset and flagged as play-requested before any start intent is
        // sent.
        if (playlist == null || !playlist.isValidIndex(currentTrack)) {
            return;
        }
        
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.reset();
            audioService.setPlayRequested(true);
        }
        
        AudioItem currentAudioItem = playlist.getItem(currentTrack);
        if (currentAudioItem == null) {
            return;
        }
        
        // Local and bundled items need neither the cache nor the network, so they start at once,
        // at the seek bar position.
        if (currentAudioItem.isLocal() || currentAudioItem.isBundled()) {

            Intent startIntent = new Intent("com.gartefen.Kiyosaki.audio.action.PLAY", null, 
                getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.gartefen.Kiyosaki.extra.TRACK_INDEX", currentTrack);
            startIntent.putExtra("com.gartefen.Kiyosaki.extra.PLAYER_TYPE", 2);

            // The start point is the seek bar position, or 0 without a seek bar. It is also stored
            // in the cache, once the cache service is bound, so the same point is used next time.
            final int seekTo = getSeekPosition();
            startIntent.putExtra("com.gartefen.Kiyosaki.extra.SEEK_TO", seekTo);
            
            if (audioCacheService != null) {
                audioCacheService.setProgress(currentAudioItem.getUri(), seekTo);
            }
            
            updateStatusText(DownloadStatus.PLAYING);

            startAudioService(startIntent);
        }
        else if (!currentAudioItem.isLiveStream() && currentAudioItem.isRemote()) {
            if (audioCacheService != null) {
                if (audioCacheService.isCached(currentAudioItem.getUri())) {
                    Intent startIntent = new Intent("com.gartefen.Kiyosaki.audio.action.PLAY", null, 
                        getApplicationContext(), AudioService.class);
                    startIntent.putExtra("com.gartefen.Kiyosaki.extra.TRACK_INDEX", currentTrack);
                    startIntent.putExtra("com.gartefen.Kiyosaki.extra.PLAYER_TYPE", 2);

                    final int seekTo = getSeekPosition();
                    startIntent.putExtra("com.gartefen.Kiyosaki.extra.SEEK_TO", seekTo);
                    
                    audioCacheService.setProgress(currentAudioItem.getUri(), seekTo);
                    
                    // The label reads STREAMING only when the bound service is already streaming
                    // this same file, and PLAYING otherwise. getCurrentItem must return an item
                    // here, because its URI is read directly.
                    if (audioService != null &&
                        isCurrentFile(audioService.getCurrentItem().getUri()) &&
                        audioService.isStreaming()) {

                        updateStatusText(DownloadStatus.STREAMING);
                    }
                    else {
                        updateStatusText(DownloadStatus.PLAYING);
                    }
                    
                    startAudioService(startIntent);
                }
                else if (playMode == PlayMode.STREAM) {
                    Intent startIntent = new Intent("com.gartefen.Kiyosaki.audio.action.PLAY", null, 
                        getApplicationContext(), AudioService.class);
                    startIntent.putExtra("com.gartefen.Kiyosaki.extra.TRACK_INDEX", currentTrack);
                    startIntent.putExtra("com.gartefen.Kiyosaki.extra.PLAYER_TYPE", 2);

                    final int seekTo = getSeekPosition();
                    startIntent.putExtra("com.gartefen.Kiyosaki.extra.SEEK_TO", seekTo);
                    
                    audioCacheService.setProgress(currentAudioItem.getUri(), seekTo);
                    
                    if (audioService != null &&
                        isCurrentFile(audioService.getCurrentItem().getUri()) &&
                        audioService.isPlayingLocal()) {

                        updateStatusText(DownloadStatus.PLAYING);
                    }
                    else {
                        updateStatusText(DownloadStatus.STREAMING);
                    }
                    
                    startAudioService(startIntent);
                }
                else if (canDownload(currentAudioItem.getUri())) {
                    String fileName = currentAudioItem.getUri();
                    if (fileName != null && fileName.length() > 0) {
                        if (ConnectivityChecker.isStorageAvailable()) {
                            // The seek position is stored before the download starts. download
                            // gets the same arguments as the MENU_DOWNLOAD_AND_PLAY item, whose
                            // intent fallback sets AUTOPLAY true.
                            audioCacheService.setProgress(currentAudioItem.getUri(), getSeekPosition());
                            boolean downloading = audioCacheService.download(fileName, false, true);
                            
                            if (!downloading) {
                                // A false return from download only produces this toast. The label
                                // and the buttons keep whatever the click set.
                                Toast prompt = Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
                                prompt.show();
                            }
                        }
                        else {
                            Toast prompt = Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
                            prompt.show();
                        }
                    }
                }
            }
            else {
                Toast prompt = Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
                prompt.show();
            }
        }
    }
    
    /**
     * Returns the seek bar progress, or 0 without a seek bar. For example, a bar at 30000 sends
     * SEEK_TO 30000.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }
    
    /**
     * Shows the pause button before playback has really started, then plays in the current
     * playMode. A later STATE_CHANGED broadcast sets the buttons from the real player state.
     */
    private class PlayClickListener implements View.OnClickListener {
        private Podcast21069_Episode episode = null;
        PlayClickListener(Podcast21069_Episode episode) {
            super();
            this.episode = episode;
        }

        public void onClick(View view) {
            episode.setPlayingButtons(true);
            episode.startPlayback(episode.playMode);
        }
    }

    /**
     * Delegates to pausePlayback, which ignores the click unless the service is on this playlist
     * and track.
     */
    private class PauseClickListener implements View.OnClickListener {
        private Podcast21069_Episode episode = null;
        PauseClickListener(Podcast21069_Episode episode) {
            super();
            this.episode = episode;
        }
        
        public void onClick(View view) {
            episode.pausePlayback();
        }
    }

    /**
     * Stores the service and clears the pending flag. Then, only when the service is on this
     * playlist and track, it syncs the buttons, seek bar and status with the same per-state
     * handling as onPlayerStateChanged.
     */
    private class AudioServiceConnection implements ServiceConnection {
        private Podcast21069_Episode episode = null;
        AudioServiceConnection(Podcast21069_Episode episode) {
            super();
            this.episode = episode;
        }
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioService.AudioServiceBinder binder = (AudioService.AudioServiceBinder)service;
            episode.audioService = binder.getService();
            episode.audioServiceBound = true;
            episode.serviceBindPending = false;

            AudioItem currentAudioItem = null;
            // The bare playlist and stopProgressTimer refer to the enclosing activity, which is
            // the same object passed in as episode.
            if (playlist != null) {
                currentAudioItem = episode.playlist.getItem(episode.currentTrack);
            }

            if (episode.audioService != null && episode.isCurrentTrackPlaying()) {
                episode.setPlayingButtons(episode.audioService.isPlaying());
                PlayerState state = episode.audioService.getState();
                if (state == PlayerState.Playing) {
                    episode.updateSeekBar();
                    stopProgressTimer();
                    DownloadStatus status = episode.resolveStatus(episode.getCurrentUri(), DownloadStatus.PLAYING);
                    episode.updateStatusText(status);
                }
                else if (state == PlayerState.Paused) {
                    episode.startProgressUpdates();
                    episode.updateStatusText(DownloadStatus.PAUSED);
                }
                else if (state == PlayerState.Stopped) {
                    episode.resetSeekBar();            
                    stopProgressTimer();
                    DownloadStatus status = episode.resolveStatus(episode.getCurrentUri(), DownloadStatus.STOPPED);
                    episode.updateStatusText(status);
                }
                else if (state == PlayerState.Preparing) {
                    stopProgressTimer();
                    
                    if (currentAudioItem != null && currentAudioItem.isRemote() && 
                        (episode.audioCacheService == null || !episode.audioCacheService.isCached(currentAudioItem.getUri()))) {
                    
                        episode.setStatusMessage(episode.getString(R.string.buffering));
                    }
                }
            }
        }

        /**
         * Android calls this when the service's process goes away, not on unbindService. It clears
         * the same state that onStop clears.
         */
        public void onServiceDisconnected(ComponentName name) {
            episode.audioService = null;
            episode.audioServiceBound = false;
            episode.serviceBindPending = false;
        }
    }

    /**
     * On connect, stores the cache service, refreshes the cache menu items and puts the shown
     * track's saved position onto the seek bar through updateCacheProgress.
     */
    private class AudioCacheServiceConnection implements ServiceConnection {
        private Podcast21069_Episode episode = null;
        AudioCacheServiceConnection(Podcast21069_Episode episode) {
            super();
            this.episode = episode;
        }
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioCacheService.AudioCacheServiceBinder binder = (AudioCacheService.AudioCacheServiceBinder)service;
            episode.audioCacheService = binder.getService();
            episode.audioCacheServiceBound = true;
            episode.audioCacheBindPending = false;
            
            episode.updateCacheMenuItems();
            
            AudioItem currentAudioItem;
            if (playlist != null) {
                currentAudioItem = episode.playlist.getItem(episode.currentTrack);
            }
            else {
                currentAudioItem = null;
            }
            
            if (currentAudioItem != null) {
                updateCacheProgress(currentAudioItem.getUri());
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            episode.audioCacheService = null;
            episode.audioCacheServiceBound = false;
            episode.audioCacheBindPending = false;
        }
    }
    
    /**
     * Lazy lookup that returns null when the layout has no seek bar. Callers test the result, then
     * use the seekBar field directly.
     */
    SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
    
        return seekBar;
    }
    
    /**
     * Only a stored offset above 0 moves the bar and the time label; 0 or less leaves them as they
     * are.
     */
    final void updateCacheProgress(String currentAudioItemFileName) {
        if (audioCacheService != null) {
            int cacheOffset = audioCacheService.getProgress(currentAudioItemFileName);
            if (cacheOffset > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(cacheOffset);
                    setCurrentTime(FormatUtils.formatPosition(cacheOffset));
                }
            }
        }
    }
    
    /**
     * Nothing happens unless the service is on this playlist and track. PAUSED is recorded in the
     * cache first, then a PAUSE intent is sent to the service.
     */
    final void pausePlayback() {
        if (audioService != null && playlist != null && isCurrentTrackPlaying()) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), DownloadStatus.PAUSED);
            }

            startService(new Intent("com.gartefen.Kiyosaki.audio.action.PAUSE", null, 
                 getApplicationContext(), AudioService.class));
        }
    }
    
    /**
     * True only when the service holds the same playlist, by isSamePlaylist, and its track index
     * equals currentTrack.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.getTrackIndex() == currentTrack;
    }
    
    /**
     * Returns false without the cache service. Any status other than the four listed permits a
     * download, for example CANCELLED or ERROR, so a failed or cancelled download can be started
     * again.
     */
    private boolean canDownload(String fileName) {
        if (audioCacheService != null) {
            DownloadStatus status = audioCacheService.getStatus(fileName);
            
            return status != DownloadStatus.QUEUED &&
                status != DownloadStatus.DOWNLOADING &&
                status != DownloadStatus.DOWNLOADED &&
                status != DownloadStatus.PLAYING;
        }
        
        return false;
    }
    
    /**
     * A weaker test than isCurrentTrackPlaying: same playlist, any track. Stop and rewind use it.
     */
    private boolean isServicePlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Null and empty names never match, which also keeps an empty name from matching the empty
     * result of getCurrentUri.
     */
    final boolean isCurrentFile(String fileName) {
        return fileName != null && fileName.length() > 0 && 
            fileName.equals(getCurrentUri());
    }
    
    /**
     * Shows the cache's status label for the file; without the cache service, the label is left
     * unchanged.
     */
    final void updateCacheState(String fileName) {
        if (audioCacheService != null) {
            DownloadStatus status = audioCacheService.getStatus(fileName);
            updateStatusText(status);
        }
    }
    
    /**
     * Empty string when no playlist is loaded or no track is shown.
     */
    final String getCurrentUri() {
        AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
        return item != null ? item.getUri() : "";
    }
    
    /**
     * QUEUED and DOWNLOADING both count as queued, which decides whether cancel is offered in the
     * menus.
     */
    private boolean isQueued(String uri) {
        if (audioCacheService != null) {
            DownloadStatus status = audioCacheService.getStatus(uri);
            return status == DownloadStatus.QUEUED || status == DownloadStatus.DOWNLOADING;
        }
        
        return false;
    }
    
    /**
     * The item is visible when the service is bound, a track is shown, the service holds this
     * playlist, and the playlist's current index differs from the shown track. For example,
     * current 3 with shown 5 shows it, and current 5 hides it. invalidateOptionsMenu runs only
     * when the visibility actually changes.
     */
    final void updateGoToCurrentItem() {
        if (goToCurrentTrackItem != null) {
            boolean hadVisibleMenuItem = goToCurrentTrackItem.isVisible();
            boolean visible = audioService != null && currentTrack != -1 &&
                isServicePlayingCurrent();
            
            if (visible && playlist != null) {
                if (playlist.getCurrentIndex() == currentTrack) {
                    visible = false;
                }
            }

            if (hadVisibleMenuItem != visible) {
                goToCurrentTrackItem.setVisible(visible);

                invalidateOptionsMenu();
            }
        }
    }
    
    final void updateCacheMenuItems() {
        // Download and cancel both need a remote item that is not cached. Download also needs
        // canDownload, cancel needs the status DOWNLOADING, and delete needs a cached copy.
        // Without the cache service or a playlist, all three items are hidden. The menu is
        // invalidated only when at least one item changed.
        boolean menuItemChanged = false;
        
        if (audioCacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            boolean cacheableItem = false;
            AudioItem currentItem = playlist.getItem(currentTrack);
            if (currentItem != null && currentItem.isRemote() && 
                !audioCacheService.isCached(currentUri)) {
                
                cacheableItem = true;
            }
            
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean visible = cacheableItem && canDownload(currentUri);
                if (isVisible != visible) {
                    downloadItem.setVisible(visible);
                    menuItemChanged = true;
                }
            }
            
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean visible = cacheableItem && 
                    (audioCacheService != null && 
                        audioCacheService.getStatus(currentUri) == DownloadStatus.DOWNLOADING);
                        
                if (isVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    menuItemChanged = true;
                }
            }
            
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean visible = audioCacheService.isCached(getCurrentUri());
                if (isVisible != visible) {
                    deleteItem.setVisible(visible);
                    menuItemChanged = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuItemChanged = true;
            }
            
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuItemChanged = true;
            }
            
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuItemChanged = true;
            }
        }
        
        if (menuItemChanged) {
            invalidateOptionsMenu();
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////
    // Seek bar
    ////////////////////////////////////////////////////////////////////////////////////////////

    final SeekBar.OnSeekBarChangeListener seekBarListener =
        new SeekBar.OnSeekBarChangeListener() {
            // A seek is applied only when the finger lifts and the service is playing this track,
            // and the new position is stored in the cache first. Otherwise the bar just holds the
            // chosen point, which getSeekPosition later sends as SEEK_TO.
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isCurrentTrackPlaying()) {
                    final int progress = seekBar.getProgress();
                    
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentUri(), progress);
                    }
                    
                    audioService.seekTo(progress);
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            // While the user drags, only the time label follows the thumb. Changes made in code
            // are skipped because those calls set the label themselves.
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                if (fromUser) {
                    if (getSeekBar() != null) {
                        setCurrentTime(FormatUtils.formatPosition(progress));
                    }
                }
            }
        };

    /**
     * Sets the bar and the label to 0:00 but keeps the bar's max.
     */
    final void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        
        setCurrentTime("0:00");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    // Progress bar
    ////////////////////////////////////////////////////////////////////////////////////////////

    final void updateSeekBar() {
        // Looks the view up again on every call instead of using getSeekBar, and needs the audio
        // service bound. When the service is prepared and on this track, the max and progress come
        // from the service. Otherwise the cached offset for the shown item is used, or 0. In both
        // cases the listener is reattached and the buttons are set.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean showCurrentPosition = 
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.getTrackIndex() == currentTrack;
                
            if (audioService.isPrepared() && 
                showCurrentPosition) {
                
                seekBar.setMax(audioService.getDuration());

                int progress = audioService.getPosition();
                
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatPosition(progress));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(FormatUtils.formatPosition(duration));
                }
                else {
                    setTotalTime("0:00");
                }
                
                if (audioService.isPlaying()) {
                    // seekBarUpdater calls this method again, so the bar redraws about once a
                    // second while the service is playing this track. The chain ends on the first
                    // call that finds it not playing or on another track.
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
            else {
                // When the service is not on this track, the bar shows the position the cache
                // remembers for the shown item. For example, a stored 125000 puts the bar at
                // 125000 with formatPosition's text.
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(currentTrack);
                }
                
                if (audioCacheService != null && currentItem != null) {
                    int cacheOffset = audioCacheService.getProgress(currentItem.getUri());
                    if (cacheOffset > 0) {
                        seekBar.setProgress(cacheOffset);
                        setCurrentTime(FormatUtils.formatPosition(cacheOffset));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }
            
            seekBar.setOnSeekBarChangeListener(seekBarListener);
            
            final boolean isPlaying = audioService != null && audioService.isPlaying() && showCurrentPosition;
            setPlayingButtons(isPlaying);
        }
    }
    
    /**
     * Runnable posted by updateSeekBar to repeat itself once per second during playback.
     */
    Runnable seekBarUpdater = new Runnable() {
        public void run() {
            updateSeekBar(); 
        }
    };
    
    /**
     * Posts the timer task once after its interval and marks the timer running, so repeated calls
     * while paused do not stack posts. Any repeats after that are handled by RepeatingTimer.
     */
    final void startProgressUpdates() {
        if (progressTimer != null) {
            RepeatingTimer timer = progressTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Does nothing while currentTimeView is null, that is, before setCurrentTime has found the
     * view. Otherwise it removes the pending task, marks the timer stopped and keeps the time
     * label visible.
     */
    final void stopProgressTimer() {
        if (progressTimer != null && currentTimeView != null) {
            RepeatingTimer timer = progressTimer;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * One tick of the progress timer: writes the service position into the current time label,
     * without moving the seek bar. It needs the seek bar present.
     */
    private class ProgressChecker implements Runnable {
        
        private Podcast21069_Episode episode = null;
        
        ProgressChecker(Podcast21069_Episode episode) {
            super();
            this.episode = episode;
        }
        
        public void run() {
            if (this.episode.audioService != null) {
                AudioService service = episode.audioService;
                int position = service.getPosition();
                if (this.episode.getSeekBar() != null) {    
                    this.episode.setCurrentTime(FormatUtils.formatPosition(position));
                    episode.currentTimeView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    /**
     * Writes free text to the status label, unlike updateStatusText, which maps a DownloadStatus
     * to its label.
     */
    final void setStatusMessage(String statusMessage) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }

        if (statusTextView != null) {
            statusTextView.setText(statusMessage);
        }
    }
    
    @Override
    public void onBackPressed() {
        // The hooks run before finish, while the activity is still fully alive.
        ActivityHooks.onBackPressed(this);

        finish();
    }
    
    
    /**
     * The ids are the list screen's MENU_ ids, added in onCreateContextMenu. When the cache service
     * is not bound, download and delete are sent to it as intents instead of direct calls.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            // When the cache service is bound, it is called directly. Otherwise a DOWNLOAD intent
            // is sent with AUTOPLAY true, and the result comes back later through the cache
            // receiver's DOWNLOADED branch.
            case Podcast21069.MENU_DOWNLOAD_AND_PLAY:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false, true);
                }
                else {
                    Intent intent = new Intent("com.gartefen.Kiyosaki.AudioCache.action.DOWNLOAD", null, 
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.gartefen.Kiyosaki.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.gartefen.Kiyosaki.extra.AUTOPLAY", true);
                    startService(intent);
                }
                
                return true;
            case Podcast21069.MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false, false);
                }
                else {
                    Intent intent = new Intent("com.gartefen.Kiyosaki.AudioCache.action.DOWNLOAD", null, 
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.gartefen.Kiyosaki.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.gartefen.Kiyosaki.extra.AUTOPLAY", false);
                    startService(intent);
                }
                
                return true;
            // Cancel has no intent fallback, so it does nothing while the cache service is
            // unbound.
            case Podcast21069.MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                
                return true;
            case Podcast21069.MENU_STREAM:
                // Forces streaming whatever the preferred play mode; MENU_PLAY_SELECTED_ITEM uses
                // playMode instead.
                startPlayback(PlayMode.STREAM);
                
                return true;
                
            case Podcast21069.MENU_PLAY_SELECTED_ITEM:
                startPlayback(playMode);
                
                return true;
                
            case Podcast21069.MENU_PAUSE:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                
                return true;
                
            case Podcast21069.MENU_STOP:
                if (isServicePlayingCurrent()) {
                    startService(new Intent("com.gartefen.Kiyosaki.audio.action.STOP", null, 
                        getApplicationContext(), AudioService.class));
                }
                
                return true;
            
            case Podcast21069.MENU_REWIND:
                // Rewind resets the cache progress of the playlist's current item, but resets the
                // seek bar only when the service is on this exact track.
                if (isServicePlayingCurrent()) {
                    audioService.seekTo(0);
                    
                    if (audioCacheService != null && playlist != null) {
                        AudioItem nextItem = playlist.getCurrentItem();
                        if (nextItem != null) {
                            audioCacheService.setProgress(nextItem.getUri(), 0);
                        }
                    }
                    
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                
                return true;
                
            case Podcast21069.MENU_DELETE_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUri());
                }
                else {
                    Intent intent = new Intent("com.gartefen.Kiyosaki.AudioCache.action.DELETE", null, 
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.gartefen.Kiyosaki.extra.FROM_URI", getCurrentUri());
                    
                    startService(intent);
                }
                
                return true;
        }
        
        return super.onContextItemSelected(item);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_episode_podcast21069);
        
        // A local variable, so the statusTextView field is still looked up lazily later.
        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            try {
                String colorString = "#bebebe";
                
                // Short colour forms are expanded by doubling each digit, because parseColor
                // accepts only the long forms. For example, "#abc" becomes "#aabbcc" and "#fabc"
                // becomes "#ffaabbcc". Other lengths pass through unchanged.
                if (colorString.charAt(0) == '#') {
                    switch (colorString.length()) {
                        case 4:  // #rgb
                        case 5:  // #argb
                            StringBuilder sb = new StringBuilder("#");
                            for (int i = 1; i < colorString.length(); i++) {
                                char c = colorString.charAt(i);
                                sb.append(c).append(c);
                            }
                            colorString = sb.toString();
                            break;
                    }
                }
                
                // An unparsable colour throws IllegalArgumentException, which the empty catch
                // turns into keeping the default text colour.
                final int newColor = Color.parseColor(colorString);
                statusTextView.setTextColor(newColor);
            }
            catch (IllegalArgumentException exc) {}
        }
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            
            // The play button, the pause button and the button area all open the same context menu
            // on a long press.
            registerForContextMenu(playButton);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
                
            registerForContextMenu(pauseButton);
        }
        
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        
        if (titleIndex == -1) {
            // Looked up only while titleIndex is -1, so a found index is reused on later calls.
            titleIndex = ActionBarHelper.findTitleIndex(this, "com.gartefen.Kiyosaki.Podcast21069");
        }
        
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, true, resourceLoader.load(this, "list"));
            
            if (titleIndex >= 0) {
                ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitleText(this, titleIndex));
            }
            else {
                ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
            }
        }
        
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BitmapHelper.setImage(backgroundImage, getResources(), R.drawable.podcast21069_background_image);
        }
        
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(0x7f333333);
        }
        
        if (savedInstanceState != null) {
            // Restores the shown track index after recreation; onStart shows it once the playlist
            // is loaded.
            currentTrack = savedInstanceState.getInt("Track");
        
            if (playlist != null && currentTrack != -1) {
                showTrack(currentTrack);
            }
        }
        
        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                
                playlist = Podcast21069_PlaylistManager.getCurrentPlaylist();
                
                showTrack(trackIndex);
            }
        }
        
        ActivityHooks.onCreate(this);
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo) {
        
        // The menu is rebuilt from the current state each time it opens; without the cache service
        // or a playlist, only the header is set. A local or cached item gets play, pause and stop
        // depending on the service. A remote, uncached item gets download entries, cancel while
        // queued, stream unless a transfer or playback is already under way, and pause or stop
        // when this track is active.
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            
            if (audioCacheService != null && playlist != null) {
                AudioItem currentAudioItem = playlist.getItem(currentTrack);
                
                if (currentAudioItem == null || !currentAudioItem.isRemote() || audioCacheService.isCached(getCurrentUri())) {
                    if (audioService != null) {
                        if (!isCurrentTrackPlaying() || !  
                            audioService.isPlaying()) {
                            
                            addMenuItem(menu, Podcast21069.MENU_PLAY_SELECTED_ITEM, R.string.audio_context_menu_play);
                        }
                        
                        if (isCurrentTrackPlaying() && 
                            audioService.isPlaying()) {
                            
                            addMenuItem(menu, Podcast21069.MENU_PAUSE, R.string.audio_context_menu_pause);
                        }
                        
                        if (isCurrentTrackPlaying() && 
                            (audioService.isPlaying() || 
                                audioService.isPaused())) {
                            
                            addMenuItem(menu, Podcast21069.MENU_STOP, R.string.audio_context_menu_stop);
                        }
                    }
                    else {
                        // With no service, isCurrentTrackPlaying is false, so the test ends before
                        // audioService is used and play is offered.
                        if (!isCurrentTrackPlaying() || !  
                            audioService.isPlaying()) {
                            
                            addMenuItem(menu, Podcast21069.MENU_PLAY_SELECTED_ITEM, R.string.audio_context_menu_play);
                        }
                    }
                }
                else {
                    // Both download entries appear only while downloadEnabled is set and
                    // canDownload allows it.
                    if (downloadEnabled && canDownload(getCurrentUri())) {
                        addMenuItem(menu, Podcast21069.MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, Podcast21069.MENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }

                    if (isQueued(getCurrentUri())) {
                        addMenuItem(menu, Podcast21069.MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }

                    DownloadStatus status = DownloadStatus.NONE;

                    if (audioCacheService != null) {
                        status = audioCacheService.getStatus(getCurrentUri());
                    }
                    
                    // Stream is offered only when the cache status shows no transfer or playback
                    // under way; for example, NONE offers it and DOWNLOADING does not.
                    boolean canPlay = status != DownloadStatus.STREAMING &&
                        status != DownloadStatus.DOWNLOADING &&
                        status != DownloadStatus.DOWNLOADED &&
                        status != DownloadStatus.PLAYING &&
                        status != DownloadStatus.PAUSED;

                    if (canPlay) {
                        addMenuItem(menu, Podcast21069.MENU_STREAM, R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrackPlaying returns true only with audioService set, so the
                    // isPlaying call after it cannot hit a null service.
                    if (isCurrentTrackPlaying() &&
                        audioService.isPlaying()) {

                        addMenuItem(menu, Podcast21069.MENU_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying() &&
                        (audioService.isPlaying() ||
                            audioService.isPaused())) {

                        addMenuItem(menu, Podcast21069.MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
                                    
                // Rewind is offered only when the bar has moved past 0; delete only when the cache
                // holds a copy.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, Podcast21069.MENU_REWIND, R.string.audio_context_menu_rewind);
                }
                
                if (audioCacheService.isCached(getCurrentUri())) {
                    addMenuItem(menu, Podcast21069.MENU_DELETE_DOWNLOAD, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
        // DialogFactory builds the About dialog; other ids go to the default handler.
        case Podcast21069.DIALOG_ABOUT:
            dialog = DialogFactory.createDialog(this);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu and keeps the items that updateGoToCurrentItem, updateCacheMenuItems
        // and onPrepareOptionsMenu toggle later.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        // The share text is the item title, a parenthesised list of whichever of artist, album and
        // date exist, and then the URI. For example, title T, artist A and album B give "T (A, B)
        // uri". A date is added only if parseDate succeeds. With no playlist, the activity title
        // is used. With a playlist but no item, the text stays empty.
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");

                    String suppliedContent = "";
                    String title = getTitle().toString();

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(currentTrack);

                        if (item != null) {
                            String currentTitle = item.getTitle();
                            String artist = item.getArtist();
                            String album = item.getAlbum();
                            String dateText = item.getDate();

                            boolean hasArtist = (artist != null && artist.length() > 0);
                            boolean hasAlbum = (album != null && album.length() > 0);
                            boolean hasDate = (dateText != null && dateText.length() > 0);

                            if (hasArtist || hasAlbum || hasDate) {
                                StringBuilder sb = new StringBuilder(currentTitle);
                                sb.append(" (");

                                if (hasArtist) {
                                    sb.append(artist);

                                    if (hasAlbum) {
                                        sb.append(", ").append(album);
                                    }

                                    if (hasDate) {
                                        Date date = CustomXmlParser.parseDate(dateText);
                                        if (date != null) {
                                            sb.append(", ").append(DateUtils.formatDateTime(this,
                                                    date.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL));
                                        }
                                    }
                                }
                                else {
                                    if (hasAlbum) {
                                        sb.append(album);

                                        if (hasDate) {
                                            Date date = CustomXmlParser.parseDate(dateText);
                                            if (date != null) {
                                                sb.append(", ").append(DateUtils.formatDateTime(this,
                                                        date.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL));
                                            }
                                        }
                                    }
                                    else if (hasDate) {
                                        Date date = CustomXmlParser.parseDate(dateText);
                                        if (date != null) {
                                            sb.append(DateUtils.formatDateTime(this,
                                                    date.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL));
                                        }
                                    }
                                }

                                sb.append(")");

                                currentTitle = sb.toString();
                            }

                            // The URI is always appended after the title, with or without the
                            // parenthesised details.
                            StringBuilder sb = new StringBuilder(currentTitle);
                            sb.append(" ").append(item.getUri());

                            suppliedContent = sb.toString();
                        }
                    }
                    else {
                        suppliedContent = title;
                    }
                    
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // The content is wrapped in the listening_to string before it is handed to the
                    // share provider.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, suppliedContent));
                    
                    shareProvider.setShareIntent(sendIntent);
                }
            }
        }
        else {
            // With sharing off, the item is removed rather than hidden, so later menu updates
            // cannot show it.
            menu.removeItem(R.id.share);
        }
        
        // Common action bar items are added after this screen's own items.
        ActionBarHelper.inflateCommonItems(inflater, menu, true);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);

        super.onDestroy();
        
        // The image view's drawables are dropped after super.onDestroy, so the view no longer
        // holds the background bitmap.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A null playlist from the manager keeps the current one. A TRACK_INDEX of -1 keeps the
        // shown track.
        if (intent != null) {
            setIntent(intent);
            
            Playlist playlist = Podcast21069_PlaylistManager.getCurrentPlaylist();
            
            if (playlist != null) {
                this.playlist = playlist;
            }
            
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled cases return true; the default case asks ActionBarHelper first and then the
        // superclass.
        boolean ret = true;

        switch (item.getItemId()) {
        
        // Same as context item MENU_DOWNLOAD: download without autoplay.
        case R.id.download:
            if (audioCacheService != null) {
                audioCacheService.download(getCurrentUri(), false, false);
            }
            else {
                Intent intent = new Intent("com.gartefen.Kiyosaki.AudioCache.action.DOWNLOAD", null, 
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.gartefen.Kiyosaki.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.gartefen.Kiyosaki.extra.AUTOPLAY", false);
                startService(intent);
            }
            break;
            
        case R.id.cancel_download:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentUri());
            }
            break;
        
        case R.id.stop:
            if (isServicePlayingCurrent()) {
                startService(new Intent("com.gartefen.Kiyosaki.audio.action.STOP", null, 
                    getApplicationContext(), AudioService.class));
            }
            break;
            
        // Same as context item MENU_REWIND.
        case R.id.rewind:
            if (isServicePlayingCurrent()) {
                audioService.seekTo(0);
                
                if (audioCacheService != null && playlist != null) {
                    AudioItem nextItem = playlist.getCurrentItem();
                    if (nextItem != null) {
                        audioCacheService.setProgress(nextItem.getUri(), 0);
                    }
                }
                
                if (getSeekBar() != null && isCurrentTrackPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            break;
        
        case R.id.goto_current_track:
            // Jumps to the playlist's current index. A toast explains when there is no current
            // track or no playlist.
            if (playlist != null) {
                int current = playlist.getCurrentIndex();
                if (current != -1) {
                    showTrack(current);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
            
        case R.id.delete:
            if (audioCacheService != null) {
                audioCacheService.deleteCache(getCurrentUri());
            }
            else {
                Intent intent = new Intent("com.gartefen.Kiyosaki.AudioCache.action.DELETE", null, 
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.gartefen.Kiyosaki.extra.FROM_URI", getCurrentUri());
                
                startService(intent);
            }
            break;
            
        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            break;
            
        default:
            ret = ActionBarHelper.onOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
            break;
        }

        return ret;
    }
    
    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);

        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility is recomputed every time the menu is prepared. Go to current track is shown
        // when the service holds this playlist and its current index is set and differs from the
        // shown track. For example, current 2 with shown 4 shows it, and current 4 hides it.
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                final boolean showIfCurrent;
                final boolean showGoToCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                // This local shadows the field, so the shown track is read as this.currentTrack on
                // the next line.
                final int currentTrack = playlist.getCurrentIndex();          
                showIfCurrent = showGoToCurrentTrack &&
                    (currentTrack != -1 && currentTrack != this.currentTrack);
                goToCurrentTrackItem.setVisible(showIfCurrent);
            }
            else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        // The download items need downloadEnabled, the cache service and a playlist; otherwise all
        // three are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            boolean cacheableItem = false;
            AudioItem currentItem = playlist.getItem(currentTrack);
            if (currentItem != null && currentItem.isRemote() && 
                !audioCacheService.isCached(currentUri)) {
                
                cacheableItem = true;
            }
            
            if (downloadItem != null) {
                downloadItem.setVisible(cacheableItem && canDownload(currentUri));
            }
            
            if (cancelDownloadItem != null) {
                // Here, cancel is shown for both QUEUED and DOWNLOADING, through isQueued.
                cancelDownloadItem.setVisible(cacheableItem && isQueued(currentUri));
            }
            
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Saved under the key "Track", which onCreate reads back.
        outState.putInt("Track", currentTrack);
    }

    @Override
    protected void onStart() {
        // The playlist is loaded before showTrack, because showTrack does nothing without one. A
        // known currentTrack wins over the intent's TRACK_INDEX.
        super.onStart();
        
        ActivityHooks.onStart(this);
        
        if (playlist == null) {
            playlist = Podcast21069_PlaylistManager.getCurrentPlaylist();
        }
        
        if (this.playlist != null) {
            if (currentTrack != -1) {
                showTrack(currentTrack);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    
                    if (requestedTrack != -1) {
                        showTrack(requestedTrack);
                    }
                }
            }
        }
        
        // The play mode is re-read on each start, so a changed preference applies on return from
        // the settings screen.
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);
        
        // The pending flag is set before bindService, so a second onStart before the callback does
        // not bind again.
        if (!audioServiceBound && !serviceBindPending) {
            serviceBindPending = true;
            
            Intent serviceStartIntent = new Intent("com.gartefen.Kiyosaki.audio.action.START", null, 
                getApplicationContext(), AudioService.class);
            
            // Player type 2 is the value the audio receiver requires before it applies a state
            // change.
            serviceStartIntent.putExtra("com.gartefen.Kiyosaki.extra.PLAYER_TYPE", 2);

            bindService(serviceStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!audioCacheServiceBound && !audioCacheBindPending) {
            audioCacheBindPending = true;

            Intent cacheServiceStartIntent = new Intent("com.gartefen.Kiyosaki.AudioCache.action.START", null, 
                getApplicationContext(), AudioCacheService.class);

            bindService(cacheServiceStartIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered only when its field is null. onStop unregisters it and
        // clears the field, so each start registers exactly one.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.gartefen.Kiyosaki.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.gartefen.Kiyosaki.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.gartefen.Kiyosaki.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.gartefen.Kiyosaki.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.gartefen.Kiyosaki.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast21069_Episode$AudioServiceReceiver(this);
            registerReceiver(audioServiceReceiver, intentFilter);
        }
        
        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloadFilter = new IntentFilter("com.gartefen.Kiyosaki.FileDownloader.broadcast.DOWNLOADED");
            fileDownloadFilter.addAction("com.gartefen.Kiyosaki.FileDownloader.broadcast.PROGRESS");
            fileDownloadFilter.addAction("com.gartefen.Kiyosaki.FileDownloader.broadcast.CANCELLED");
            fileDownloadFilter.addAction("com.gartefen.Kiyosaki.FileDownloader.broadcast.ERROR");
            fileDownloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new Podcast21069_Episode$FileDownloaderReceiver(this);
            registerReceiver(fileDownloaderReceiver, fileDownloadFilter);
        }
        
        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheServiceFilter = new IntentFilter("com.gartefen.Kiyosaki.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceFilter.addAction("com.gartefen.Kiyosaki.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheServiceFilter.addAction("com.gartefen.Kiyosaki.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceFilter.addAction("com.gartefen.Kiyosaki.AudioCache.broadcast.DELETED");
            audioCacheServiceFilter.addAction("com.gartefen.Kiyosaki.AudioCache.broadcast.CANCELLED");
            audioCacheServiceFilter.addAction("com.gartefen.Kiyosaki.AudioCache.broadcast.ERROR");
            audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new Podcast21069_Episode$AudioCacheServiceReceiver(this);
            registerReceiver(audioCacheServiceReceiver, audioCacheServiceFilter);
        }
        
        // updateSeekBar does nothing until audioService is set, so on a first start the connection
        // callback does the sync instead.
        updateSeekBar();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // The cache is saved under the same name the cache receiver's LOADED branch matches.
        // Without a bound service, a SAVE_CACHE intent is sent instead.
        if (audioCacheService != null) {
            audioCacheService.startSave("Podcast21069_cache.dat");
        }
        else {
            Intent intent = new Intent("com.gartefen.Kiyosaki.AudioCache.action.SAVE_CACHE", null, 
                getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.gartefen.Kiyosaki.extra.FILENAME", "Podcast21069_cache.dat");
            
            startService(intent);
        }
        
        // A bind that has not yet called back is unbound too, so onStart binds again.
        if (audioServiceBound || serviceBindPending) {
            // A bind that has not called back yet is unbound too, and all the flags are cleared so
            // the next onStart binds again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            serviceBindPending = false;
            audioService = null;
        }
        
        if (audioCacheServiceBound || audioCacheBindPending) {
            unbindService(audioCacheServiceConnection);
            audioCacheServiceBound = false;
            audioCacheBindPending = false;
            audioCacheService = null;
        }
        
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        
        // Dropping these references forces a fresh lookup after a restart; updateSeekBar
        // reattaches the seek bar listener.
        statusTextView = null;
        seekBar = null;
        
        ActivityHooks.onStop(this);
    }
    
    /**
     * Exactly one of the play and pause buttons is visible. A click on the button area does the
     * action of the visible button: pause while playing, play otherwise.
     */
    void setPlayingButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
            
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
            
        if (buttonsView != null) {
            final View.OnClickListener listener = isPlaying ? pauseClickListener : playClickListener;
            
            buttonsView.setOnClickListener(listener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
            
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
    
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    
    ////////////////////////////////////////////////////////////////////////////////////////////
    // Track info
    ////////////////////////////////////////////////////////////////////////////////////////////
    
    void showTrack(int atIndex) {
        // An index with no item is ignored and currentTrack stays unchanged. Otherwise the views
        // are filled, then the cache status, saved position, duration, menus and playback state
        // are refreshed in that order.
        if (this.playlist != null) {
            AudioItem currentAudioItem = this.playlist.getItem(atIndex);
            if (currentAudioItem != null) {
                this.currentTrack = atIndex;
                String title = currentAudioItem.getTitle();
                String description = currentAudioItem.getDescription();
                String date = currentAudioItem.getDate() != null && currentAudioItem.getDate().length() > 0 ? currentAudioItem.getDate() : "";

                if (date != null && date.length() > 0) {
                    final Date dateParsed = CustomXmlParser.parseDate(date);
                    final Date dateNow = new Date();
                    if (dateParsed != null) {
                        // A parsable date is shown relative to now, with minute granularity and
                        // abbreviated units. An unparsable date is shown as its raw text.
                        date = DateUtils.getRelativeTimeSpanString(dateParsed.getTime(),
                            dateNow.getTime(), DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                }

                TextView titleView = (TextView)findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView textView = (TextView)findViewById(R.id.track_text);
                if (currentTrack != -1 && this.playlist != null) {
                    // The label is 1-based: index 0 in a playlist of 10 shows x_of_y with 1 and
                    // 10.
                    String trackText = getString(R.string.x_of_y, currentTrack + 1, this.playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView)findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                // A null description shows the no_description string instead.
                if (description != null) {
                    textView = (TextView)findViewById(R.id.description_text);
                    if (textView != null) {
                        textView.setText(description);
                    }
                }
                else {
                    textView = (TextView)findViewById(R.id.description_text);
                    if (textView != null) {
                        textView.setText(getString(R.string.no_description));
                    }
                }
                
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artist = (TextView)findViewById(R.id.artist_text);
                
                final String artistText = "";
                
                if (artistText.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (artist != null) {
                        artist.setText(artistText);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                
                // The cache status and saved position come first, so that the playback-state block
                // below can overwrite them when the service is active.
                updateCacheState(currentAudioItem.getUri());
                updateCacheProgress(currentAudioItem.getUri());
                
                // The seek bar max is the duration times 1000, so 90 gives a max of 90000. A
                // duration of 0 or less leaves the total time and max unchanged.
                if (currentAudioItem.getDuration() > 0) {
                    setTotalTime(FormatUtils.formatDuration(currentAudioItem.getDuration()));

                    if (getSeekBar() != null) {
                        seekBar.setMax(currentAudioItem.getDuration() * 1000);
                    }
                }
                
                updateGoToCurrentItem();
                updateCacheMenuItems();
                
                // The same per-state handling as onPlayerStateChanged, applied to whatever the
                // service is doing right now.
                if (audioService != null) {
                    setPlayingButtons(audioService.isPlaying());
                    PlayerState state = audioService.getState();
                    if (state == PlayerState.Playing) {
                        updateSeekBar();
                        stopProgressTimer();
                        DownloadStatus status = resolveStatus(getCurrentUri(), DownloadStatus.PLAYING);
                        updateStatusText(status);
                    }
                    else if (state == PlayerState.Paused) {
                        startProgressUpdates();
                        updateStatusText(DownloadStatus.PAUSED);
                    }
                    else if (state == PlayerState.Stopped) {
                        resetSeekBar();            
                        stopProgressTimer();
                        DownloadStatus status = resolveStatus(getCurrentUri(), DownloadStatus.STOPPED);
                        updateStatusText(status);
                    }
                    else if (state == PlayerState.Preparing) {
                        stopProgressTimer();
                        
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(currentTrack);
                            if (currentItem != null && currentItem.isRemote() && 
                                (audioCacheService == null || !audioCacheService.isCached(currentItem.getUri()))) {
                            
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Always starts the service, so it keeps running after the activity unbinds. It binds only
     * when not yet bound; when already bound, it redraws the seek bar at once.
     */
    void startAudioService(Intent serviceIntent) {
        startService(serviceIntent);

        if (!audioServiceBound) {
            serviceBindPending = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }
    
    /**
     * Both time labels are looked up lazily and skipped silently when the layout lacks them.
     */
    final void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }
    
    final void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * The cache status wins unless it is NONE. For example, cache DOWNLOADED with player PLAYING
     * gives DOWNLOADED, and cache NONE gives PLAYING. Without the cache service, the player status
     * is always returned.
     */
    final DownloadStatus resolveStatus(final String fileName, final DownloadStatus currentPlayerStatus) {      
        DownloadStatus status = DownloadStatus.NONE;

        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fileName);
        }

        if (status == DownloadStatus.NONE) {
            status = currentPlayerStatus;
        }

        return status;
    }
    
    /**
     * Hides the bar without changing its progress or max; the next setDownloadProgress shows it
     * again.
     */
    void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

}
