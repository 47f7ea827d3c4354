package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Environment;

/**
 * Where the audio cache may keep its files.
 */
final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * The cache folder is on the shared storage, which must be mounted writable.
     */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
