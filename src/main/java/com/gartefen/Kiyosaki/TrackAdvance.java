/*
 * Two constants telling why playback moves to another track.
 */
package com.gartefen.Kiyosaki;

public enum TrackAdvance {
    /** MANUAL: the user asked for the next track; AUTO: the current track ended. */
    MANUAL, AUTO
}
