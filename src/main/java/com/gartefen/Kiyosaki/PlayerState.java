/*
 * Lists the states a Playlist records for its player.
 */
package com.gartefen.Kiyosaki;

public enum PlayerState {
    Playing, Paused, Stopped, Preparing
}
