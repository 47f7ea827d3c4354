package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Implemented by the audio cache service, whose item status changes can be listened to.
 */
public interface AdHelper {

    interface StatusListener {
        /**
         * @param fileName The item's key: its address
         */
        void onStatusChanged(String fileName, CacheItem.Status state);
    }
}
