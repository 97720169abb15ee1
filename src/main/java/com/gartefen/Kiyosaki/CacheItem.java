/*
 * Plain holder of one cached uri's state; a new item has status NONE, no saved position, an empty
 * path and cached false.
 */
package com.gartefen.Kiyosaki;

/** One entry of the download cache. progress is the saved playback position in ms, -1 when none. */
public class CacheItem {

    DownloadStatus status = DownloadStatus.NONE;
    int progress = -1;
    String filePath = "";
    boolean cached;

    /* Summary Get a new item that holds nothing */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
