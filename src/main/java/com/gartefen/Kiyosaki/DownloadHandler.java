/*
 * Sends any download the WebView starts to the system instead of downloading it here.
 */
package com.gartefen.Kiyosaki;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/** Hands a download link of the WebView to the system as a VIEW intent. */
class DownloadHandler implements DownloadListener {
    private final Activity activity;

    DownloadHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
            long contentLength) {
        // Only the url is used; the system picks the app to open it from the url alone.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
