/*
 * Delivers messages on the main thread whatever thread builds it or posts to it, so callbacks may
 * touch views.
 */
package com.gartefen.Kiyosaki;

import android.os.Handler;
import android.os.Looper;

/**
 * Main thread handler whose messages go to the given callback.
 */
public class CallbackHandler extends Handler {

    public CallbackHandler(final Handler.Callback callback) {
        super(Looper.getMainLooper(), callback);
    }
}
