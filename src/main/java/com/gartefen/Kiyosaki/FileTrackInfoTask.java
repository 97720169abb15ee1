/*
 * Loads no stream info for episode files: load ignores the uri and gives an empty TrackInfo.
 */
package com.gartefen.Kiyosaki;

/**
 * Episode files carry no stream info: the dialog shows the item's own title and description.
 */
public class FileTrackInfoTask extends TrackInfoTask<String> {

    public FileTrackInfoTask(final TrackInfoListener listener) {
        super(listener);
    }

    @Override
    TrackInfo load(final String uri) {
        return TrackInfo.empty();
    }
}
