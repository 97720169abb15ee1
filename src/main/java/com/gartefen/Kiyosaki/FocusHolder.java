/*
 * Requests and releases music audio focus on behalf of AudioService, and writes every focus change
 * the system reports into the service's focusState.
 */
package com.gartefen.Kiyosaki;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks for and gives up the audio focus for AudioService, and keeps its focusState in step.
 */
public class FocusHolder implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;

    FocusHolder(AudioService service) {
        this.service = service;
    }

    /* Summary Request the focus with an AudioManager.AUDIOFOCUS_GAIN* hint; true when granted */
    boolean requestFocus(int durationHint) {
        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // Only the grant is returned; focusState is left to the caller or a later focus change.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);
        service.focusState = FocusState.Unfocused;
    }

    /**
     * Gain values are positive, so any gain, transient or not, sets Focused, and each change
     * overwrites the last.
     */
    @Override // android.media.AudioManager.OnAudioFocusChangeListener
    public void onAudioFocusChange(int focusChange) {
        // Every AUDIOFOCUS_LOSS* value is negative.
        service.focusState = focusChange < 0 ? FocusState.Unfocused : FocusState.Focused;
    }
}
