/*
 * Decodes a picture resource in two passes, first reading only its size, then decoding it
 * subsampled so it still covers the longer screen side.
 */
package com.gartefen.Kiyosaki;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Loads background pictures no larger than the screen needs.
 */
public class BitmapHelper {

    /* Summary Show the resource in the view, decoded at a power-of-two scale that still covers the screen */
    static void setImage(final ImageView view, final Resources resources, final int resId) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);

        final DisplayMetrics metrics = resources.getDisplayMetrics();
        final int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int sampleSize = 1;
        // Doubles the sample size while both halved sides still reach the longer screen side; for
        // 8000x6000 on a 1080x1920 screen, 4000 and 3000 pass, then 2000 and 1500 fail, so the
        // size is 2.
        while (options.outWidth / (sampleSize * 2) >= maxSide && options.outHeight / (sampleSize * 2) >= maxSide) {
            sampleSize *= 2;
        }
        // Turned off so the second pass decodes pixels.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        final Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
        // Drawables that are not bitmaps (XML shapes, for example) decode to null.
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            view.setImageResource(resId);
        }
    }
}
