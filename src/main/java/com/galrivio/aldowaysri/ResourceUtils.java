package com.galrivio.aldowaysri;

import android.content.Context;

/**
 * The app's names, from its resources.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    /** The resource of the app's name. */
    public static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameId) {
        return context.getString(nameId);
    }

    /** The name of the screen at the index of activity_000_classes; empty for -1. */
    public static String getActivityName(Context context, int classIndex) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        return classIndex >= 0 && classIndex < classes.length ? classes[classIndex] : "";
    }
}
