package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/**
 * The player settings, kept in the app's default preferences file.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerMode getPlayerMode(Context context) {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("player_mode", PlayerMode.STREAM.name());
        return PlayerMode.valueOf(name);
    }
}
