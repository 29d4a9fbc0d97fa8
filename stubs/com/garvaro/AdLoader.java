package com.garvaro;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it loads and shows no ads.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadInto(Activity activity, LinearLayout layout) {
    }

    public static void resume() {
    }
}
