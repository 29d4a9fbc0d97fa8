package com.garvaro;

import android.content.Context;
import android.util.TypedValue;

/**
 * Gives the text shared when no track is known.
 */
final class ShareTextHelper {

    private ShareTextHelper() {
    }

    /**
     * @param themeAttr A theme attribute holding the text, or -1 for the app's label
     */
    static String getDefaultText(Context context, int themeAttr) {
        // -1 means no attribute. The app's label is used.
        if (themeAttr != -1) {
            TypedValue value = new TypedValue();
            // True follows references, so an attribute pointing at a string resource yields its
            // text.
            if (context.getTheme().resolveAttribute(themeAttr, value, true)) {
                CharSequence text = value.coerceToString();
                if (text != null) {
                    return text.toString();
                }
            }
        }
        // Also reached when the attribute is unresolved or its value has no text form.
        return context.getString(R.string.app_name);
    }
}
