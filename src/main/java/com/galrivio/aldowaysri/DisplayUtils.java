package com.galrivio.aldowaysri;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen measures that grid layouts adapt their column count to.
 */
public final class DisplayUtils {

    /** The width, in dp, that a layout's requested column count is designed for. */
    private static final int REFERENCE_WIDTH_DP = 360;

    private DisplayUtils() {
    }

    /** The reference width in pixels of this screen's density. */
    public static int getReferenceWidth(Context context) {
        return Math.round(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }

    /** Columns are adapted only on a screen wider than the reference width. */
    public static boolean shouldAdaptColumns(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.screenWidthDp > REFERENCE_WIDTH_DP;
    }
}
