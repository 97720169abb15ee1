/*
 * Decides whether the screen counts as large by checking whether its height in raw pixels exceeds
 * 500.
 */
package com.gartefen.Kiyosaki;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class ScreenSizeUtils {
	public static boolean isLargeScreen(Context context) {
		boolean isLargeScreen = true;
		DisplayMetrics metrics = new DisplayMetrics();
		if (context != null) {
			if (context instanceof Activity) {
				((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			} else {
				Resources resources = context.getResources();
				if (resources != null) {
					metrics = resources.getDisplayMetrics();
				}
			}
		}
		// Without a context or metrics, the answer defaults to large.
		if (context == null || metrics == null) {
			isLargeScreen = true;
		} else {
			// The comparison is strict, so a height of exactly 500 gives false and 501 gives true.
			isLargeScreen = (metrics.heightPixels > 500);
		}
		return isLargeScreen;
	}
}
