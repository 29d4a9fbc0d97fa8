package com.garvaro;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return The resource id the theme attribute points to, or 0
     */
    static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // resourceId is 0 when the attribute holds a literal value rather than a reference.
            // Callers get 0 then, as for an unresolved one.
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemedContext(Context context, int themeRes) {
        // A new wrapper is made on each call.
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getPrimaryColor(Context context) {
        return resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * @return The theme's primary text colour, or the fallback when it has none
     */
    static int getIconColor(Context context, int fallback) {
        return resolveColor(context, android.R.attr.textColorPrimary, fallback);
    }

    static int resolveColor(Context context, int attr) {
        // The fallback 0 is transparent black, which callers cannot tell from a real transparent
        // colour.
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        // One attribute is requested, so its value sits at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // a colour state list gives its default colour
            return a.getColor(0, fallback);
        } finally {
            // In finally, so the array is recycled even when getColor throws for a value that is
            // not a colour.
            a.recycle();
        }
    }
}
