/*
 * Turns a failed stream read into an empty result rather than an error.
 */
package com.gartefen.Kiyosaki;

/**
 * A live stream whose status page could not be read is shown without stream info, and its uri is
 * kept in lastBadHtml so that the page is not fetched again for it.
 */
public class StreamInfoListener extends TrackInfoListener {

    public StreamInfoListener(final Podcast21069 activity, final AudioItem item) {
        super(activity, item);
    }

    @Override
    void onError() {
        // Skips the base onError, so no toast shows and trackInfoTask stays set.
        activity.lastBadHtml = item.getUri();
        activity.loadTrackInfo(item, TrackInfo.empty());
    }
}
