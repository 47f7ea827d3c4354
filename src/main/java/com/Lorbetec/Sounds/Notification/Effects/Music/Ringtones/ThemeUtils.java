package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and themes from a context's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the theme points to, 0 when it points to none.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colour of an attribute of the theme (the default colour of a colour list), 0 when unset.
     */
    static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour faded by the theme's disabled alpha.
     */
    static int getInactiveColor(Context context, int activeColor) {
        TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = array.getFloat(0, 0.5f);
        array.recycle();
        int faded = Math.round((activeColor >>> 24) * alpha);
        return (faded << 24) | (activeColor & 0x00ffffff);
    }
}
