/*
 * Life-cycle entry points that each screen calls at the matching moment, some with a layout and
 * banner position. Every one returns at once without touching the screen or the layout, except
 * startActivity, which runs the pending start.
 */
package com.gartefen.Kiyosaki;

import android.app.Activity;
import android.widget.LinearLayout;

/** Stand-in: where an ad service would hook into each screen's life cycle; only startActivity acts. */
public class ActivityHooks {

    public static void onCreate(Activity activity) {
    }

    /* Summary An ad service would add its banner to the layout at the position; the layout stays as it is */
    public static void onCreate(Activity activity, LinearLayout contentLayout, AdPosition position) {
    }

    public static void setupContentLayout(Activity activity, LinearLayout contentLayout) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onBackPressed(Activity activity) {
    }

    public static void onRestart() {
    }

    /* Summary An ad service could show an interstitial first; here the activity starts at once */
    public static void startActivity(Activity activity, PendingActivityStart pending) {
        // The start is made inside this call, so the caller's code after it runs with the new
        // screen already requested.
        pending.start();
    }
}
