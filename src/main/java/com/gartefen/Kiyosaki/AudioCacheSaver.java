/*
 * Runs on the IntentService worker thread and answers each intent with one broadcast carrying the
 * same FILENAME, even when that name is null.
 */
package com.gartefen.Kiyosaki;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Writes the AUDIO_CACHE map to the app-private file FILENAME and broadcasts SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.gartefen.Kiyosaki.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("com.gartefen.Kiyosaki.extra.AUDIO_CACHE");
        String action = "com.gartefen.Kiyosaki.AudioCacheSaver.broadcast.ERROR";
        // A missing or empty name, or no map, skips the write and reports ERROR.
        if (filename != null && filename.length() > 0 && map != null) {
            try {
                // MODE_PRIVATE replaces the whole file, so afterwards it holds only this map.
                final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                try {
                    // write holds the map's lock while it writes.
                    map.write(out);
                } finally {
                    out.close();
                }
                // Reached only when both the write and the close succeeded.
                action = "com.gartefen.Kiyosaki.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.gartefen.Kiyosaki.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
