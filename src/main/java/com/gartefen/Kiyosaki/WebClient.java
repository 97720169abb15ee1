/*
 * Relays WebView page start and finish to the activity's progress indicator and flags.
 */
package com.gartefen.Kiyosaki;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the refresh progress of Facebook59575 while a page loads. */
class WebClient extends WebViewClient {
    private final Facebook59575 activity;

    WebClient(Facebook59575 activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Remembered so that a menu built later still shows the progress.
        activity.showProgressOnRefresh = true;
        activity.showProgress();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Cleared on finish so a menu built after the load shows no progress.
        activity.showProgressOnRefresh = false;
        // This class only sets pageLoaded, never clears it.
        activity.pageLoaded = true;
        activity.hideProgress();
    }
}
