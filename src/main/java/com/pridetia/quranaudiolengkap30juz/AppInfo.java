package com.pridetia.quranaudiolengkap30juz;

import android.content.Context;

/** The app's own name, for texts such as "Listening to <app>". */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The id of the app's title string. The screens keep it in a field that starts at -1 and
     * pass it to getAppName.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's title, from the id getAppNameResId gave (0 for a label that is no resource). */
    public static String getAppName(Context context, int titleResId) {
        if (titleResId != 0) {
            return context.getString(titleResId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
