/*
 * Loads track info for bundled asset files by returning empty info.
 */
package com.gartefen.Kiyosaki;

import android.content.res.AssetFileDescriptor;

/**
 * Bundled files carry no stream info: the dialog shows the item's own title and description.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(final TrackInfoListener listener) {
        super(listener);
    }

    @Override
    TrackInfo load(final AssetFileDescriptor file) throws Exception {
        // Nothing is read from the descriptor, so it is closed before the empty result returns.
        file.close();
        return TrackInfo.empty();
    }
}
