/*
 * Turns a finished delete into service updates: on success it clears the cached mark, resets the
 * status to READY and announces the delete.
 */
package com.gartefen.Kiyosaki;

/** Unmarks a deleted cache file and broadcasts DELETED, or an error for the uri. */
public class FileDeleteListener {

    private final AudioCacheService service;
    private final String fromUri;
    private final String toPath;

    public FileDeleteListener(final AudioCacheService service, final String fromUri, final String toPath) {
        this.service = service;
        this.fromUri = fromUri;
        this.toPath = toPath;
    }

    /* Summary Called on the main thread once the delete has run */
    void onDeleted(final boolean deleted) {
        if (deleted) {
            // State changes before the broadcast, so anything reacting to it already finds the
            // entry uncached and READY.
            service.setCached(fromUri, false);
            service.setStatus(fromUri, DownloadStatus.READY);
            service.broadcastDeleted(fromUri, toPath);
        } else {
            service.broadcastFileError(fromUri);
        }
    }
}
