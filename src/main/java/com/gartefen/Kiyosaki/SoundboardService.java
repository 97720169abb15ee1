/*
 * Audio service for short soundboard clips built on AudioService. onStartCommand maps each
 * soundboard action string to a base-class playback call, and the get*Action methods return those
 * same strings. It asks for transient, duckable audio focus and restarts a clip that is already
 * playing when PLAY arrives. Its playback hooks, status text and track loading are left empty.
 */
package com.gartefen.Kiyosaki;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override // android.media.MediaPlayer.OnPreparedListener
    public  void onPrepared(MediaPlayer mp) {
        // The state becomes Playing before the notification text is built from the track name and
        // the localized playing label.
        setPlayerState(PlayerState.Playing);
        showNotification(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override // android.app.Service
    public  int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.gartefen.Kiyosaki.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("com.gartefen.Kiyosaki.soundboard.action.PAUSE".equals(action)) {
                pausePlayback(true);
            } else if ("com.gartefen.Kiyosaki.soundboard.action.SKIP".equals(action)) {
                skipTrack();
            } else if ("com.gartefen.Kiyosaki.soundboard.action.STOP".equals(action)) {
                stopPlayback();
            } else if ("com.gartefen.Kiyosaki.soundboard.action.REWIND".equals(action)) {
                rewindTrack();
            } else if ("com.gartefen.Kiyosaki.soundboard.action.URL".equals(action)) {
                loadUrl(intent);
            } else if ("com.gartefen.Kiyosaki.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.gartefen.Kiyosaki.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    final int getServiceKind() {
        return 1;
    }

    @Override
    final int getNotificationKind() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return "com.gartefen.Kiyosaki.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.gartefen.Kiyosaki.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.gartefen.Kiyosaki.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.gartefen.Kiyosaki.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.gartefen.Kiyosaki.soundboard.action.REWIND";
    }

    @Override
    final void startPlayback(Intent intent) {
        // restart the current clip from the beginning when it is already playing
        if (this.playerState == PlayerState.Playing && this.playerControl != null && this.playerControl.supports(PlayerCapability.SEEK_TO)) {
            this.playerControl.seekTo(0);
        }
        super.startPlayback(intent);
    }

    @Override
    final void markFocused() {
        // AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK asks for brief focus during which other audio may
        // keep playing at lower volume. The state changes only when focus is not already held and
        // the request succeeds.
        if (this.focusState != FocusState.Focused && this.focusHolder != null && this.focusHolder.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            this.focusState = FocusState.Focused;
        }
    }

    /**
     * The four playback hooks are empty, so this service adds nothing on stop, pause, start or
     * end.
     */
    @Override
    protected final void onPlaybackStop() {
    }

    @Override
    protected final void onPlaybackPause() {
    }

    @Override
    protected final void onPlaybackStart() {
    }

    @Override
    protected final void onPlaybackEnd() {
    }

    @Override
    protected final void setStatusText(String text) {
    }

    /**
     * Empty, so a track load request has no effect here.
     */
    @Override
    protected final void loadTrack(String trackUrl, long clipSeekTo) {
    }

    @Override // android.app.Service
    public IBinder onBind(Intent arg0) {
        // Returns a new binder on every bind call.
        return new AudioServiceBinder();
    }
}
