package com.pridetia.quranaudiolengkap30juz;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * STAND-IN: the ad service is not part of this build. AdHelper takes the calls the screens make
 * and leaves their ad slot (R.id.contentAdLayout) empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Would show an ad in adLayout; the slot stays empty. */
    public static void loadAd(Context context, LinearLayout adLayout) {
    }

    /** Would drop the ad state when a screen comes back; there is none. */
    public static void reset() {
    }
}
