/*
 * Lets screens make their ad calls in tests; a null layout is ignored rather than failing.
 */
package com.dev.app.fadl.chakir;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app's screens call it to show an ad in their ad area, and no ad
 * service is part of this build, so the area stays hidden.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Shows an ad in the layout: with no ad service, the layout is hidden. */
    public static void show(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Asks for a new ad: with no ad service, there is none. */
    public static void refresh() {
    }
}
