/*
 * Wraps a MediaPlayer to know when it is prepared, so seeking is offered only after preparation
 * finishes and only for seekable sources.
 */
package com.gartefen.Kiyosaki;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of AudioService. It records when the player is prepared, then hands the event
 * on to the service.
 */
public class PlayerControl implements MediaPlayer.OnPreparedListener {

    final MediaPlayer player;
    private final MediaPlayer.OnPreparedListener listener;
    // A live stream cannot seek.
    private final boolean seekable;
    boolean prepared;

    PlayerControl(MediaPlayer player, MediaPlayer.OnPreparedListener listener, boolean seekable) {
        this.player = player;
        this.listener = listener;
        this.seekable = seekable;
        // Registers this object as the player's only prepared listener, replacing any set earlier;
        // the service's listener is reached through it.
        player.setOnPreparedListener(this);
    }

    @Override // android.media.MediaPlayer.OnPreparedListener
    public void onPrepared(MediaPlayer mp) {
        // Set before forwarding, so the service's listener already sees supports() return true for
        // a seekable player.
        prepared = true;
        listener.onPrepared(mp);
    }

    boolean supports(PlayerCapability capability) {
        return capability == PlayerCapability.SEEK_TO && prepared && seekable;
    }

    void seekTo(int ms) {
        player.seekTo(ms);
    }
}
