/*
 * Stand-in for the ad service the screens call (the real one is an outside ad network, not part
 * of this project): it shows no ad, and keeps the ad's place on the screen empty.
 */
package com.fensaza.threedeesound;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Would show a content ad in the layout; shows none. */
    public static void loadContentAd(final Activity activity, final LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Would fetch new ads; there are none. */
    public static void refresh() {
    }
}
