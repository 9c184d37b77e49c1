package com.garronex.ahmad;

import android.content.Context;

/**
 * Screen facts for layouts.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * A tablet is a device whose smallest screen width is 600dp or more.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        // This is the width in the current orientation, so it changes when the screen rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
