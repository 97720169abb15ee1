/*
 * Immutable holder for the values parsed from a stream status page, read through package-private
 * getters. Every field is set once in the constructor.
 */
package com.gartefen.Kiyosaki;

/**
 * What a stream server reports of a live stream. The shared empty() instance means "no stream
 * info" and is compared by reference.
 */
public class TrackInfo {

    /**
     * Zero counts and an empty title. A parsed page with equal values is still a distinct object,
     * so the reference test tells them apart.
     */
    private static final TrackInfo EMPTY = new TrackInfo("", 0, 0, 0, 0, 0, 0);

    private final String songTitle;
    private final int streamStatus;
    private final int currentListeners;
    private final int uniqueListeners;
    private final int peakListeners;
    private final int maxListeners;
    private final int bitrate;

    /**
     * Arguments come in a different order from the page's fields, and StreamInfoTask maps each
     * field by its index.
     */
    TrackInfo(final String songTitle, final int streamStatus, final int currentListeners, final int uniqueListeners,
            final int peakListeners, final int maxListeners, final int bitrate) {
        this.songTitle = songTitle;
        this.streamStatus = streamStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    static TrackInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /* Summary Nonzero while the stream is online */
    int getStreamStatus() {
        return streamStatus;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    /* Summary In kbps */
    int getBitrate() {
        return bitrate;
    }
}
