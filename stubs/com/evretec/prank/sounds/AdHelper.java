/*
 * Stand-in: the ad service is not rebuilt here. The screen's ad slot stays empty and no network
 * request is made; the calls exist so the screen's code runs as written.
 */
package com.evretec.prank.sounds;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {

    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
