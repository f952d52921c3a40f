package com.pridetia.quranaudiolengkap30juz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from themes, e.g. the toolbar theme (R.attr.toolbar_theme). */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the context's theme gives attr (e.g. R.attr.colorPrimary), or 0. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource (e.g. a style) the context's theme gives attr, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The context seen through the theme themeResId, e.g. the toolbar theme. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of a themed context: the active foreground colour. */
    public static int getPrimaryColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * The inactive foreground colour: activeColor with the alpha of the theme's secondary text
     * colour, or activeColor itself when the theme has none.
     */
    public static int getInactiveColor(Context themedContext, int activeColor) {
        int secondary = resolveColor(themedContext, android.R.attr.textColorSecondary);
        if (secondary == 0) {
            return activeColor;
        }
        return (Color.alpha(secondary) << 24) | (activeColor & 0xFFFFFF);
    }
}
