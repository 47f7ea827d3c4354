package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/**
 * Titles of the screens named in activity_000_classes: each screen's title is the string
 * "[class]_activity_title".
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the screen at index, or the app's name for an index outside the list.
     */
    static String get(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                    context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
