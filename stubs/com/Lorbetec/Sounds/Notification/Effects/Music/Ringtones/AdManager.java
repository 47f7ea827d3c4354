package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which isn't part of this project: it loads and shows no ads. The
 * content-ad slot stays empty.
 */
final class AdManager {
    private AdManager() {
    }

    /**
     * Would fill the slot with a content ad; the stand-in leaves it empty.
     */
    static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
    }

    /**
     * Would fetch fresh ads when the screen comes back; the stand-in has none.
     */
    static void refresh() {
    }
}
