/*
 * Runs on the IntentService worker thread, one intent at a time, and answers every intent with
 * exactly one broadcast that carries the FILENAME it was asked for, so receivers can tell the
 * replies apart.
 */
package com.gartefen.Kiyosaki;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved in the app-private file FILENAME and broadcasts it as LOADED, or ERROR when
 * the file cannot be read. A file not written yet (first start) loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FILENAME");
        // The reply starts as ERROR and becomes LOADED only once a map exists.
        final Intent result = new Intent("com.gartefen.Kiyosaki.AudioCacheLoader.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.gartefen.Kiyosaki.extra.FILENAME", filename);
        AudioCacheMap map = null;
        try {
            final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                map = AudioCacheMap.read(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // openFileInput throws this when the file was never written, which counts as an empty
            // cache rather than a failure.
            map = new AudioCacheMap();
        } catch (IOException | IllegalArgumentException e) {
            // A truncated file or an unknown status name.
            e.printStackTrace();
        }
        // After a read error the map is still null, so the ERROR action is kept and no map is
        // attached.
        if (map != null) {
            result.setAction("com.gartefen.Kiyosaki.AudioCacheLoader.broadcast.LOADED");
            result.putExtra("com.gartefen.Kiyosaki.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(result);
    }
}
