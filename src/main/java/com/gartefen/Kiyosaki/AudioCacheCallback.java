/*
 * Runs inside the map's lock, and only when a status actually differs from the stored one.
 */
package com.gartefen.Kiyosaki;

/** Told by the cache map when the status of an item changes. */
public interface AudioCacheCallback {
    void onStatusChanged(String fromUri, DownloadStatus status);
}
