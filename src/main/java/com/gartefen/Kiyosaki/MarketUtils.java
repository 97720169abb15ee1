/*
 * Turns store page links into store uris and opens them, falling back to a web address when no
 * installed app takes the uri. Two checks report the device maker and whether the Play Store
 * package is installed.
 */
package com.gartefen.Kiyosaki;

import android.app.ActivityThread;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * Store links for Market98513. A link names a store page the way Google's store does, e.g.
 * "details?id=PACKAGE" or "developer?id=NAME".
 */
public class MarketUtils {

    public static boolean isAmazonDevice() {
        // The manufacturer name is compared case-insensitively.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /* Summary The app part of an Amazon store link ("android?p=PACKAGE"), or "" when the link names no app */
    public static String getAmazonAppId(String link) {
        if (!link.startsWith("details?id=")) {
            return "";
        }
        String packageName = link.substring("details?id=".length());
        // Query parameters after the package are dropped: "details?id=com.a.b&hl=en" gives
        // "android?p=com.a.b".
        int end = packageName.indexOf('&');
        return "android?p=" + (end < 0 ? packageName : packageName.substring(0, end));
    }

    /* Summary Tell whether the Play Store app is installed; the process's application stands in for a Context */
    public static boolean isPlayStoreAvailable() {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed; its
            // result is not needed.
            ActivityThread.currentApplication().getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /* Summary The store app's link to the page the link names, or "" for an empty link */
    public static String getPlayStoreId(Context context, String link) {
        return link.length() == 0 ? "" : "market://" + link;
    }

    /* Summary Open the link in the app that takes it, else its web address */
    public static void openLink(Context context, String uri, String fallbackUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
        }
    }
}
