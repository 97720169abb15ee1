/*
 * Handles one ringtone request per intent on the IntentService worker thread. It reads the item,
 * folder and type extras, opens the audio from assets or a file, and writes a copy into the public
 * folder for that type. It then registers the copy with the media store and sets it as the
 * default. Any exception turns the result broadcast into ERROR.
 */
package com.gartefen.Kiyosaki;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an item's audio into the shared sound folder of the given RingtoneManager type, adds it to
 * the media store and makes it the default sound of that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra("com.gartefen.Kiyosaki.SetRingtoneService.AUDIO_ITEM");
        // An absent or empty folder opens the asset by its uri alone, from the assets root.
        final String folder = intent.getStringExtra("com.gartefen.Kiyosaki.SetRingtoneService.AUDIO_FOLDER");
        // A missing type defaults to ringtone; any other unknown value also lands in the ringtones
        // folder.
        final int type = intent.getIntExtra("com.gartefen.Kiyosaki.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = "com.gartefen.Kiyosaki.SetRingtoneService.RINGTONE_SET";
        try {
            final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // Only the last path segment names the copy: "sounds/bell.mp3" gives "bell.mp3".
            final String fileName = Uri.parse(item.getUri()).getLastPathSegment();

            // Bundled files are assets in the playlist folder; others are local paths or file uris.
            final InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri())
                    : new FileInputStream(Uri.parse(item.getUri()).getPath());

            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Exactly one flag is true for each of the three known types, so the entry is marked
            // as that kind only.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            final Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // From Q on, the media store creates the file under RELATIVE_PATH, and the copy is
                // written through the returned uri.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                final File dir = Environment.getExternalStoragePublicDirectory(directory);
                // Older versions write the file directly first, then register its absolute path in
                // DATA.
                dir.mkdirs();
                final File file = new File(dir, fileName);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // Makes the new entry the default sound for the chosen type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            // Catching Exception also covers a missing item extra, which fails at its first use.
            e.printStackTrace();
            action = "com.gartefen.Kiyosaki.SetRingtoneService.ERROR";
        }
        final Intent result = new Intent(action);
        // An intent filter matches only if it lists every category of the intent, so receivers
        // must declare DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at the end and never 0 for this buffer, so > 0 stops exactly at the end
        // of the stream.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        // Both streams are closed here, so callers pass ownership of them to copy.
        in.close();
        out.close();
    }
}
