/*
 * Static screen helpers that read the current resource configuration and display metrics.
 */
package com.bririvia.saifnabeel;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils {
    private DisplayUtils() {
    }

    /** A large or extra large screen counts as a tablet. */
    static boolean isTablet(Context context) {
        // The mask keeps only the size bits; because the size constants rise from small to extra
        // large, ">= LARGE" takes in LARGE and XLARGE.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** In pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
