/*
 * Static helpers that read the current display metrics on every call, so their results follow
 * rotation and window size.
 */
package com.garnotia.lagu_kamen_rider_lengkap;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The display measures that ColumnGridLayoutManager adapts its columns to.
 */
public class DisplayHelper {
    /**
     * The display's portrait width in pixels: the smaller of its width and height.
     */
    static int getBaseWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * True when the display is now wider than its portrait width: landscape, or a wider window.
     */
    static boolean shouldAdaptColumns(Context context) {
        // For example, a 1080×1920 display gives a base width of 1080. After rotation to 1920×1080
        // the width of 1920 exceeds 1080, so the result is true; in portrait it is false.
        return context.getResources().getDisplayMetrics().widthPixels > getBaseWidth(context);
    }
}
