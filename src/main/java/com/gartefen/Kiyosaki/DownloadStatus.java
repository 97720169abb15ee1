/*
 * Lists each state a cache entry passes through, each paired with the string resource shown for
 * it.
 */
package com.gartefen.Kiyosaki;

import android.content.Context;

/** State of a cached item: its download and, once played, its player state. */
public enum DownloadStatus {
    /**
     * 0 is no resource, so getLabel gives an empty text rather than looking one up.
     */
    NONE(0),
    QUEUED(R.string.status_queued),
    DOWNLOADING(R.string.status_downloading),
    DOWNLOADED(R.string.status_downloaded),
    READY(R.string.status_ready),
    CANCELLED(R.string.status_cancelled),
    ERROR(R.string.status_error),
    PLAYING(R.string.status_playing),
    STREAMING(R.string.status_streaming),
    PAUSED(R.string.status_paused),
    STOPPED(R.string.status_stopped);

    /**
     * The string resource id, or 0 for NONE.
     */
    private final int labelId;

    DownloadStatus(final int labelId) {
        this.labelId = labelId;
    }

    /* Summary Get the text shown for this status; NONE shows nothing */
    public String getLabel(final Context context) {
        return labelId == 0 ? "" : context.getString(labelId);
    }
}
