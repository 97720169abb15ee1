/*
 * Answers two yes-or-no questions for callers that hold no Context: whether a network is connected
 * and whether the download folder can be written.
 */
package com.gartefen.Kiyosaki;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/** Static checks of the network and of the download folder, for callers without a Context. */
final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    /* Summary Tell whether the system reports a connected active network */
    static boolean isConnected() {
        // The process's application stands in for the Context the callers do not have.
        final Application app = ActivityThread.currentApplication();
        // Before the process has an application there is nothing to ask, so it reports offline.
        if (app == null) {
            return false;
        }
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /* Summary Tell whether the cache folder downloads go to exists (or can be made) and is writable */
    static boolean isStorageAvailable() {
        final String path = AudioCacheMap.cacheDir;
        // An empty cacheDir means no folder is set, so storage counts as unavailable.
        if (path.length() == 0) {
            return false;
        }
        final File dir = new File(path);
        // mkdirs runs only when the folder is missing; a failed create or a read-only folder gives
        // false.
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }
}
