/*
 * Plays playlist tracks and single urls on a MediaPlayer for the screens. Commands arrive as start
 * intents, matched in onStartCommand against the action getters, or as direct calls through the
 * in-process binder. Every state change goes through setPlayerState, which drives the player,
 * mirrors the state into the active playlist and into the current item's cache entry, and
 * broadcasts STATE_CHANGED; other broadcasts report the track, position, status text and errors.
 * Tracks open asynchronously: openSource sets Preparing, and onPrepared then plays or pauses as
 * playRequested says, applying any pending seek.
 */
package com.gartefen.Kiyosaki;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of the playlist a screen hands over with setPlaylist, on a MediaPlayer. It
 * reports its state through broadcasts and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Extra keys shared with the intents that start and bind the service.
     */
    private static final String EXTRA_TRACK_INDEX = "com.gartefen.Kiyosaki.extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = "com.gartefen.Kiyosaki.extra.SEEK_TO";
    private static final String EXTRA_PLAYER_TYPE = "com.gartefen.Kiyosaki.extra.PLAYER_TYPE";
    private static final String EXTRA_URL = "com.gartefen.Kiyosaki.extra.URL";

    /**
     * Returned by getCurrentItem instead of null; its uri and title are empty strings.
     */
    private static final AudioItem NO_ITEM = new AudioItem("", "", "", 0, null, null, null, null, AudioType.REMOTE);

    /**
     * Assigned only in setPlayerState.
     */
    PlayerState playerState = PlayerState.Stopped;
    // Null while no source is loaded.
    PlayerControl playerControl;
    /**
     * Set to Focused once markFocused wins the request; while it is Focused no new request is
     * made.
     */
    FocusState focusState = FocusState.Unfocused;
    FocusHolder focusHolder;

    private Playlist playlist;
    private AudioItem currentItem;
    private String currentUri;
    private int trackIndex = -1;
    // PLAYER_TYPE of the last intent that had one; it goes out with every STATE_CHANGED.
    private int playerType;
    /**
     * Milliseconds to seek to once the source is prepared; set by loadTrack, and by seekTo before
     * seeking is supported.
     */
    private int pendingSeek;
    // Whether a prepared player starts, or stays paused.
    private boolean playRequested;
    // The playlist's player state follows the service only once it is in use.
    private boolean playlistActive;
    /**
     * Whether the source was opened as a network stream; it chooses STREAMING over PLAYING in the
     * cache and the buffering text.
     */
    private boolean streaming;
    /**
     * Null means nothing is to be posted; onPlaybackStop sets it back to null.
     */
    private String notificationText;

    // The download cache: the files that items play from, and the entries that follow the player.
    private AudioCacheService cacheService;
    /**
     * cacheService stays null until this connects, so tracks started before then play from their
     * uri rather than a cached file.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((AudioCacheService.AudioCacheServiceBinder) binder).getService();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Posts the position loop on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Broadcasts the position every 500 ms and stops rescheduling itself once the state leaves
     * Playing or the player is not prepared; e.g. 3 s of play sends about six broadcasts.
     */
    private final Runnable positionUpdater = new Runnable() {
        public void run() {
            if (playerState == PlayerState.Playing && isPrepared()) {
                Intent intent = new Intent("com.gartefen.Kiyosaki.broadcast.POSITION_CHANGED");
                intent.putExtra("com.gartefen.Kiyosaki.extra.FILE", currentUri);
                intent.putExtra("com.gartefen.Kiyosaki.extra.SEEK_POSITION", getPosition());
                broadcast(intent);
                handler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Hands the service object itself to clients that bind within this process.
     */
    public class AudioServiceBinder extends Binder {
        AudioService getService() {
            return AudioService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusHolder = new FocusHolder(this);
        // BIND_AUTO_CREATE starts the cache service if needed and keeps it alive while this
        // binding lasts; onDestroy unbinds.
        bindService(new Intent("com.gartefen.Kiyosaki.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // releasePlayer leaves playerState as it is, so leaveCurrentItem can still mark a playing
        // or paused item STOPPED before the cache is unbound.
        releasePlayer();
        focusHolder.abandonFocus();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationKind());
        leaveCurrentItem();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Without the extra, the earlier player type is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new AudioServiceBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            // START only creates the service; unknown actions are ignored.
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pausePlayback(false);
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getNextAction().equals(action)) {
                nextTrack();
            } else if (getPrevAction().equals(action)) {
                // PREV steps back from the track actually playing; when previous finds no track,
                // nothing changes.
                if (playlist != null) {
                    syncCurrentIndex();
                    if (playlist.previous()) {
                        playRequested = true;
                        playTrack(playlist.getCurrentIndex(), 0);
                    }
                }
            } else if (getSkipAction().equals(action)) {
                skipTrack();
            } else if (getRewindAction().equals(action)) {
                rewindTrack();
            }
        }
        // NOT_STICKY: a service killed by the system is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Part of the notification channel id, e.g. playback0.
     */
    int getServiceKind() {
        return 0;
    }

    // Also the notification's id.
    int getNotificationKind() {
        return 1;
    }

    /**
     * These action strings are what onStartCommand compares, so intents sent to the service must
     * use them.
     */
    public String getPlayAction() {
        return "com.gartefen.Kiyosaki.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.gartefen.Kiyosaki.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.gartefen.Kiyosaki.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.gartefen.Kiyosaki.audio.action.NEXT";
    }

    public String getPrevAction() {
        return "com.gartefen.Kiyosaki.audio.action.PREV";
    }

    public String getSkipAction() {
        return "com.gartefen.Kiyosaki.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.gartefen.Kiyosaki.audio.action.REWIND";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * trackIndex is left as it was; update finds the playing item in the new playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /* Summary Find the playing item again in the playlist, which may be a new copy */
    public void update() {
        if (playlist != null && currentItem != null) {
            // A same-item match comes first and a uri match next; when both fail trackIndex
            // becomes -1, so a later start does not treat the loaded player as that index.
            int index = playlist.indexOf(currentItem);
            if (index == -1) {
                index = playlist.indexOfUri(currentItem.getUri());
            }
            trackIndex = index;
        }
    }

    public void setPlaylistActive(boolean active) {
        playlistActive = active;
        // Activation pushes the current state at once, so the playlist is not stale until the next
        // change.
        if (active && playlist != null) {
            playlist.setPlayerState(playerState);
        }
    }

    public void reset() {
        stopPlayback();
    }

    public void setPlayRequested(boolean requested) {
        playRequested = requested;
    }

    /* Summary The item being played, else the playlist's current item, else one with no uri (screens read its uri unguarded) */
    public AudioItem getCurrentItem() {
        // e.g. after loadUrl currentItem is null, so the playlist's current item is returned, or
        // NO_ITEM when there is no playlist.
        AudioItem item = currentItem == null && playlist != null ? playlist.getCurrentItem() : currentItem;
        return item != null ? item : NO_ITEM;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public String getTrackName() {
        if (currentItem != null) {
            return currentItem.getTitle();
        }
        if (currentUri != null) {
            return Uri.parse(currentUri).getLastPathSegment();
        }
        return getString(R.string.no_track);
    }

    public PlayerState getState() {
        return playerState;
    }

    public boolean isActive() {
        // Preparing and Paused count as active.
        return playerState != PlayerState.Stopped;
    }

    public boolean isIdle() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isPrepared() {
        return playerControl != null && playerControl.prepared;
    }

    public boolean isStreaming() {
        // streaming survives releasePlayer, so it counts only while a player exists.
        return playerControl != null && streaming;
    }

    public boolean isPlayingLocal() {
        return playerControl != null && !streaming;
    }

    /* Summary Position in ms, or -1 when no source is prepared */
    public int getPosition() {
        return isPrepared() ? playerControl.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // 0 when nothing is prepared, unlike the -1 of getPosition.
        return isPrepared() ? playerControl.player.getDuration() : 0;
    }

    /* Summary Seek now, or once the source is prepared */
    public void seekTo(int ms) {
        // Without a player, or before it supports SEEK_TO, the value waits in pendingSeek;
        // onPrepared applies it only when it is above 0.
        if (playerControl != null && playerControl.supports(PlayerCapability.SEEK_TO)) {
            playerControl.seekTo(ms);
        } else {
            pendingSeek = ms;
        }
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    public ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
    }

    @Override // android.media.MediaPlayer.OnPreparedListener
    public void onPrepared(MediaPlayer mp) {
        // e.g. a resume at 754000 ms seeks there before play starts; 0 starts from the beginning.
        if (pendingSeek > 0 && playerControl.supports(PlayerCapability.SEEK_TO)) {
            playerControl.seekTo(pendingSeek);
        }
        // pausePlayback clears playRequested, so a pause during Preparing ends here as Paused.
        if (playRequested) {
            setPlayerState(PlayerState.Playing);
            onPlaybackStart();
        } else {
            setPlayerState(PlayerState.Paused);
        }
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public void onCompletion(MediaPlayer mp) {
        // onPlaybackEnd may already start another track, which moves the state to Preparing and
        // skips the stop below; a state still Playing means nothing followed.
        onPlaybackEnd();
        // Nothing follows: the track stays stopped.
        if (playerState == PlayerState.Playing) {
            stopPlayback();
        }
    }

    @Override // android.media.MediaPlayer.OnErrorListener
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failPlayback("MediaPlayer " + what + "/" + extra);
        // True marks the error as handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /* Summary Apply the state to the player, the playlist and the screens */
    void setPlayerState(PlayerState state) {
        // Starts only a prepared player that is not already playing; the updater is removed before
        // posting so only one loop runs.
        if (state == PlayerState.Playing && isPrepared() && !playerControl.player.isPlaying()) {
            markFocused();
            playerControl.player.start();
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        } else if (state == PlayerState.Paused && isPrepared() && playerControl.player.isPlaying()) {
            playerControl.player.pause();
        }
        playerState = state;
        // The playlist follows the service only after playTrack or setPlaylistActive(true).
        if (playlistActive && playlist != null) {
            playlist.setPlayerState(state);
        }
        updateCacheStatus(state);
        Intent intent = new Intent("com.gartefen.Kiyosaki.broadcast.STATE_CHANGED");
        intent.putExtra("com.gartefen.Kiyosaki.extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // currentItem is null during url playback, so this extra can be null.
        intent.putExtra("com.gartefen.Kiyosaki.extra.CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    /* Summary The current item's cache entry: STREAMING or PLAYING, PAUSED, STOPPED; Preparing leaves it */
    private void updateCacheStatus(PlayerState state) {
        if (cacheService != null && currentItem != null && state != PlayerState.Preparing) {
            // e.g. Playing on a stream writes STREAMING, and on a file PLAYING; nothing is written
            // without a cache service or a current item.
            cacheService.setStatus(currentItem.getUri(), state == PlayerState.Paused ? DownloadStatus.PAUSED
                    : state == PlayerState.Stopped ? DownloadStatus.STOPPED
                    : streaming ? DownloadStatus.STREAMING : DownloadStatus.PLAYING);
        }
    }

    // An item left while it plays or pauses (another track, or the service ends) gets STOPPED too.
    private void leaveCurrentItem() {
        // A stopped item is skipped, since its entry was written when it stopped.
        if (playerState != PlayerState.Stopped) {
            updateCacheStatus(PlayerState.Stopped);
        }
    }

    /* Summary Set the text that updateNotification shows */
    void showNotification(String text) {
        notificationText = text;
    }

    /* Summary Post the notification with the current text and state */
    void updateNotification() {
        // After a stop the text is null, so a late update posts nothing.
        if (notificationText == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Android O and later need a channel; creating an existing id again does not add a second
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "playback" + getServiceKind();
            manager.createNotificationChannel(new NotificationChannel(channelId, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, channelId);
        } else {
            builder = new Notification.Builder(this);
        }
        boolean playing = playerState == PlayerState.Playing;
        // The icon follows the state, and the notification is ongoing only while playing, so a
        // paused one can be swiped away.
        builder.setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(playing);
        // The same id every time, so each post replaces the last and cancel removes it.
        manager.notify(getNotificationKind(), builder.getNotification());
    }

    /* Summary Play the TRACK_INDEX item from SEEK_TO, or go on with the loaded one */
    void startPlayback(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        playRequested = true;
        // Loaded needs both the same index and the same item, since the playlist may have been
        // replaced; e.g. index 3 with track 3 playing seeks and resumes, while index 3 with track
        // 2 playing opens track 3.
        boolean loaded = playerControl != null && index == trackIndex && playlist != null
                && AudioItem.isSame(playlist.getItem(index), currentItem);
        if (index != -1 && !loaded) {
            playTrack(index, Math.max(seek, 0));
        } else if (playerControl != null) {
            // A seek of -1 means no SEEK_TO extra, and the position stays.
            if (seek >= 0) {
                seekTo(seek);
            }
            resume();
        } else if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // stopped: the current track starts again
            playTrack(trackIndex, Math.max(seek, 0));
        }
    }

    // Plays a prepared player; one still preparing starts in onPrepared.
    private void resume() {
        // A player still preparing is marked Preparing again; onPrepared starts it because the
        // callers set playRequested first.
        if (isPrepared()) {
            setPlayerState(PlayerState.Playing);
            onPlaybackStart();
        } else {
            setPlayerState(PlayerState.Preparing);
        }
    }

    /* Summary Pause; with toggle a paused player plays again */
    void pausePlayback(boolean toggle) {
        // Without toggle, a paused or stopped player is left alone.
        if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
            playRequested = false;
            setPlayerState(PlayerState.Paused);
            onPlaybackPause();
        } else if (toggle && playerState == PlayerState.Paused) {
            playRequested = true;
            resume();
        }
    }

    /* Summary Go to the next track, or stop when there is none */
    void skipTrack() {
        // Unlike NEXT, which leaves the player as it is when no track follows, SKIP stops it.
        if (!nextTrack()) {
            stopPlayback();
        }
    }

    void stopPlayback() {
        // The player goes first, so setPlayerState(Stopped) finds nothing prepared and does not
        // pause it.
        releasePlayer();
        playRequested = false;
        setPlayerState(PlayerState.Stopped);
        onPlaybackStop();
    }

    void rewindTrack() {
        // Deferred to pendingSeek when seeking is not possible yet.
        seekTo(0);
    }

    /* Summary Play the URL extra, a remote or local uri outside the playlist */
    void loadUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        if (url != null) {
            // Called while currentItem is still the old item, so its cache entry gets STOPPED;
            // afterwards no cache entry follows this url, and trackIndex -1 keeps loadTrack from
            // sending TRACK_CHANGED.
            leaveCurrentItem();
            currentItem = null;
            currentUri = url;
            trackIndex = -1;
            playRequested = true;
            loadTrack(url, 0);
            // Any http prefix, https included, opens as a stream.
            openSource(url, false, url.startsWith("http"));
        }
    }

    void pauseIfPlaying() {
        if (playerState == PlayerState.Playing) {
            pausePlayback(false);
        }
    }

    void playIfPaused(Intent intent) {
        if (playerState == PlayerState.Paused) {
            startPlayback(intent);
        }
    }

    /* Summary Ask for the audio focus unless it is held */
    void markFocused() {
        // Playback starts even when the request is refused; the state then stays Unfocused and the
        // next start asks again.
        if (focusState != FocusState.Focused && focusHolder != null
                && focusHolder.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = FocusState.Focused;
        }
    }

    protected void onPlaybackStop() {
        // Cancels the notification, drops its text so later updates post nothing, gives up focus
        // and clears the status line.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(getNotificationKind());
        notificationText = null;
        focusHolder.abandonFocus();
        setStatusText("");
    }

    protected void onPlaybackPause() {
        // Paused shows the bare track name; a start adds the playing label.
        showNotification(getTrackName());
        updateNotification();
    }

    protected void onPlaybackStart() {
        showNotification(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
        setStatusText(getTrackName());
    }

    /* Summary Move on as the repeat mode says; a state left at Playing stops the player */
    protected void onPlaybackEnd() {
        // next(AUTO) keeps the track for ONE_TRACK and wraps to the first for ALL_TRACKS.
        if (playlist != null) {
            syncCurrentIndex();
            // When next finds no track, the state stays Playing and onCompletion stops the player.
            if (playlist.next(TrackAdvance.AUTO)) {
                playTrack(playlist.getCurrentIndex(), 0);
            }
        }
    }

    protected void setStatusText(String text) {
        Intent intent = new Intent("com.gartefen.Kiyosaki.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.gartefen.Kiyosaki.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    /* Summary Keep the start position for onPrepared and tell the screens of the new track */
    protected void loadTrack(String trackUrl, long clipSeekTo) {
        // onPrepared seeks to this once the new source is ready.
        pendingSeek = (int) clipSeekTo;
        if (trackIndex != -1) {
            Intent intent = new Intent("com.gartefen.Kiyosaki.broadcast.TRACK_CHANGED");
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            broadcast(intent);
        }
    }

    /**
     * False without a playlist or when next finds no track; the player is then left as it is.
     */
    private boolean nextTrack() {
        if (playlist != null) {
            syncCurrentIndex();
            if (playlist.next(TrackAdvance.MANUAL)) {
                playRequested = true;
                playTrack(playlist.getCurrentIndex(), 0);
                return true;
            }
        }
        return false;
    }

    // next and previous step from the track the service plays.
    private void syncCurrentIndex() {
        // During url playback trackIndex is -1 and the playlist keeps its own current index.
        if (playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(trackIndex);
        }
    }

    /* Summary Make the item the current one and prepare it: bundled from assets, cached from its file */
    private void playTrack(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        // An index without an item changes nothing, and the old track keeps playing.
        if (item == null) {
            return;
        }
        // Runs before currentItem changes, so the outgoing item is the one marked STOPPED.
        leaveCurrentItem();
        currentItem = item;
        currentUri = item.getUri();
        trackIndex = index;
        playlistActive = true;
        playlist.setCurrentIndex(index);
        loadTrack(currentUri, seekTo);
        String cachedFile = cacheService != null && cacheService.isCached(currentUri)
                ? cacheService.getFilePath(currentUri) : null;
        // Order: bundled asset, then an existing cached file, then the uri itself; a cached path
        // whose file is gone falls back to the uri.
        if (item.isBundled()) {
            // e.g. folder audio and uri ep1.mp3 open audio/ep1.mp3 from the assets.
            openSource(playlist.getFolder() + "/" + currentUri, true, false);
        } else if (cachedFile != null && new File(cachedFile).exists()) {
            openSource(cachedFile, false, false);
        } else {
            openSource(currentUri, false, item.isRemote());
        }
    }

    private void openSource(String source, boolean asset, boolean stream) {
        // The previous player and its position loop are released first.
        releasePlayer();
        MediaPlayer player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The third argument is false only for a live-stream item; url playback has no item and
        // passes true.
        playerControl = new PlayerControl(player, this, currentItem == null || !currentItem.isLiveStream());
        streaming = stream;
        try {
            if (asset) {
                AssetFileDescriptor fd = getAssets().openFd(source);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(source);
            }
            // Preparing goes out before prepareAsync, so screens see it before onPrepared.
            setPlayerState(PlayerState.Preparing);
            setStatusText(stream ? getString(R.string.buffering) : getTrackName());
            player.prepareAsync();
        } catch (IOException e) {
            // An unreadable source ends as Stopped plus ERROR.
            failPlayback(e.toString());
        }
    }

    // Stopped goes out before ERROR, so the screens keep the error text.
    private void failPlayback(String message) {
        stopPlayback();
        Intent intent = new Intent("com.gartefen.Kiyosaki.broadcast.ERROR");
        // The message fills R.string.error_message, e.g. the MediaPlayer what/extra pair from
        // onError or the IOException text.
        intent.putExtra("com.gartefen.Kiyosaki.extra.ERROR_MESSAGE", getString(R.string.error_message, message));
        broadcast(intent);
    }

    private void releasePlayer() {
        // Leaves playerState unchanged; callers set the state they need.
        handler.removeCallbacks(positionUpdater);
        if (playerControl != null) {
            playerControl.player.release();
            playerControl = null;
        }
    }

    private void broadcast(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their intent filters to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
