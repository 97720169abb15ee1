/*
 * Grants or denies a page's location request from the screen's geolocationEnabled flag.
 */
package com.gartefen.Kiyosaki;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

/** Answers the WebView of Facebook59575: a page gets the location only when the screen enables it. */
class ChromeClient extends WebChromeClient {
    private final Facebook59575 activity;

    ChromeClient(Facebook59575 activity) {
        this.activity = activity;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Passing false as retain means the answer is not remembered, so each request reads the
        // flag again.
        callback.invoke(origin, activity.geolocationEnabled, false);
    }
}
