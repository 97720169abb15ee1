/*
 * Runs one File.delete off the main thread, then posts its result back through a main-looper
 * Handler to the FileDeleteListener.
 */
package com.gartefen.Kiyosaki;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/** Deletes a file on a worker thread and hands the result to its listener on the main thread. */
public class FileDeleteTask {

    private final FileDeleteListener listener;

    public FileDeleteTask(final FileDeleteListener listener) {
        this.listener = listener;
    }

    public void execute(final String path) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                // delete reports failure, a missing file included, as false rather than throwing,
                // so that case reaches the listener as false.
                final boolean deleted = new File(path).delete();
                mainHandler.post(new Runnable() {
                    public void run() {
                        listener.onDeleted(deleted);
                    }
                });
            }
        }, "FileDeleteTask").start();
    }
}
