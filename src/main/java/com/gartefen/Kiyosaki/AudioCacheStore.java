/*
 * Implemented by AudioCacheMap and by the AudioCacheService that the list adapter is given. Every
 * entry is looked up by uri, and a setter creates the entry when it is missing.
 */
package com.gartefen.Kiyosaki;

/** The download cache: per uri a status, saved position (progress, ms), file path and cached flag. */
public interface AudioCacheStore {
    CacheItem getItem(String fromUri);
    boolean contains(String fromUri);
    boolean isCached(String fromUri);
    int getProgress(String fromUri);
    DownloadStatus getStatus(String fromUri);
    String getFilePath(String fromUri);
    String getFileName(String fromUri);
    String createFilePath(String fromUri);
    String getCachePath();
    void setStatus(String fromUri, DownloadStatus status);
    void setProgress(String fromUri, int progress);
    void setFilePath(String fromUri, String toPath);
    void setItemStatus(String fromUri, int progress, DownloadStatus status);
    void setCached(String fromUri, boolean cached);
    void setListener(AudioCacheCallback listener);
}
