/*
 * Chooses how a remote track reaches the player.
 */
package com.gartefen.Kiyosaki;

public enum PlayMode {
    /** STREAM plays a remote track while it loads; DOWNLOAD downloads it first, then plays the file. */
    STREAM, DOWNLOAD
}
