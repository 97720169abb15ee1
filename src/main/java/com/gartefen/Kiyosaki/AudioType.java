/*
 * Kinds of playlist entry, telling where the audio comes from and how it may be played.
 */
package com.gartefen.Kiyosaki;

/** What a playlist entry is; the track-type arrays name these (any case). */
public enum AudioType {
    /** An http(s) file that can be streamed or downloaded. */
    REMOTE,
    /** An http(s) live stream: played only as a stream, never downloaded. */
    LIVE,
    /** A file bundled under the playlist's asset folder. */
    BUNDLED,
    /** A file on the device (path or file:// uri). */
    LOCAL;

    /**
     * Only LIVE counts; REMOTE files are not live streams.
     */
    public boolean isLiveStream() {
        return this == LIVE;
    }
}
