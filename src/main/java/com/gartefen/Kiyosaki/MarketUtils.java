package com.gartefen.Kiyosaki;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store links for Market98513. A link names a store page the way Google's store does, e.g.
 * "details?id=PACKAGE" or "developer?id=NAME".
 */
public class MarketUtils {

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /* Summary The app part of an Amazon store link ("android?p=PACKAGE"), or "" when the link names no app */
    public static String getAmazonAppId(String link) {
        if (!link.startsWith("details?id=")) {
            return "";
        }
        String packageName = link.substring("details?id=".length());
        int end = packageName.indexOf('&');
        return "android?p=" + (end < 0 ? packageName : packageName.substring(0, end));
    }

    /**
     * No Context reaches this check, so the store app cannot be looked up: every device but
     * Amazon's is taken to have Google's store. Its web address, which getPlayStoreId gives,
     * opens in the store app there and in a browser where the store is missing.
     */
    public static boolean isPlayStoreAvailable() {
        return !isAmazonDevice();
    }

    /* Summary The web address of the store page the link names, or "" for an empty link */
    public static String getPlayStoreId(Context context, String link) {
        if (link.length() == 0) {
            return "";
        }
        boolean appPage = link.startsWith("details?") || link.startsWith("developer?");
        return (appPage ? "https://play.google.com/store/apps/" : "https://play.google.com/store/") + link;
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
