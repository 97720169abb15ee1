/*
 * Analytics entry points a screen calls; init and start both return without acting.
 */
package com.gartefen.Kiyosaki;

import android.app.Activity;

/** Stand-in: where an analytics service would hook in; it records nothing. */
public class AnalyticsHelper {

    public static void init(Activity activity) {
    }

    public static void start(Activity activity) {
    }
}
