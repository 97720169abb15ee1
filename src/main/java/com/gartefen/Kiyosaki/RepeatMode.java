/*
 * Selects how Playlist.next and previous repeat tracks.
 */
package com.gartefen.Kiyosaki;

public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
