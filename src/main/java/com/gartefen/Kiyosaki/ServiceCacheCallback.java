/*
 * Forwards each cache status change for a uri to AudioCacheService.broadcastStatusChange without
 * filtering.
 */
package com.gartefen.Kiyosaki;

/** Broadcasts the status changes of the service's own cache map. */
public class ServiceCacheCallback implements AudioCacheCallback {

    private final AudioCacheService service;

    public ServiceCacheCallback(final AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(final String fromUri, final DownloadStatus status) {
        // Called for every change, so every change becomes a broadcast.
        service.broadcastStatusChange(fromUri, status);
    }
}
