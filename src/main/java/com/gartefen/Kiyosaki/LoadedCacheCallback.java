/*
 * Routes cache status changes to the same AudioCacheService broadcast as ServiceCacheCallback,
 * taking the service from the loader's receiver.
 */
package com.gartefen.Kiyosaki;

/** Broadcasts the status changes of a cache map taken over from the loader, as for the service's own map. */
public class LoadedCacheCallback extends ServiceCacheCallback {

    public LoadedCacheCallback(final AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
