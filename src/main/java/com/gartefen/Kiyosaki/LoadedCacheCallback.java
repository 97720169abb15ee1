package com.gartefen.Kiyosaki;

/** Broadcasts the status changes of a cache map taken over from the loader. */
public class LoadedCacheCallback implements AudioCacheCallback {

    private final AudioCacheService.AudioCacheLoaderReceiver receiver;

    public LoadedCacheCallback(final AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(final String fromUri, final DownloadStatus status) {
        receiver.service.broadcastStatusChange(fromUri, status);
    }
}
