package com.galrivio.aldowaysri;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Values of the screen's theme, and of styles applied over it.
 */
public final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /** The resource an attribute of the theme names; 0 when it names none. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour an attribute of the theme holds; 0 when it holds none. */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return 0;
    }

    /** The screen's theme with the style applied over it. */
    public static Resources.Theme getStyle(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleId, true);
        return theme;
    }

    public static int getTextColor(Resources.Theme style) {
        return color(style, android.R.attr.textColorPrimary, Color.BLACK);
    }

    public static int getSecondaryColor(Resources.Theme style, int fallback) {
        return color(style, android.R.attr.textColorSecondary, fallback);
    }

    private static int color(Resources.Theme style, int attr, int fallback) {
        TypedArray values = style.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
