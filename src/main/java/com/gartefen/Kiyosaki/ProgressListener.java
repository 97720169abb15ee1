/*
 * Throttles progress from HttpDownloader.download into broadcasts and carries the cancel flag that
 * download polls.
 */
package com.gartefen.Kiyosaki;

import android.os.SystemClock;

/**
 * Passes the progress of one download on to FileDownloader.broadcastProgress, at most every
 * 500 ms and once at the end. Setting cancelled stops the transfer.
 */
public class ProgressListener {

    /**
     * Volatile, so a cancel from another thread is seen at the next read.
     */
    volatile boolean cancelled;

    private final FileDownloader downloader;
    private final String fromUri;
    private long lastReport;

    public ProgressListener(final FileDownloader downloader, final String fromUri) {
        this.downloader = downloader;
        this.fromUri = fromUri;
    }

    /* Summary Report the bytes read so far; total is -1 when the size is unknown */
    void update(final long bytes, final long total, final boolean last) {
        final long now = SystemClock.elapsedRealtime();
        // After a report at t, updates at t+200 and t+400 are dropped and one at t+600 is sent;
        // last always forces a report.
        if (last || now - lastReport >= 500) {
            lastReport = now;
            downloader.broadcastProgress(fromUri, bytes, total);
        }
    }
}
