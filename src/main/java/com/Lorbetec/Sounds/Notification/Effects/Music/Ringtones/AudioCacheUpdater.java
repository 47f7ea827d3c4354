package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records that KEY was downloaded to PATH in the cache file
 * AUDIO_CACHE_FILENAME, which isn't the cache service's current one, and saves that file. The
 * map registered under the name is used, else the file is read. Broadcasts SAVED or ERROR with
 * KEY, PATH and the request's other extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    cache.readFrom(this, fileName);
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
            }
            cache.setFileName(key, new File(path).getName());
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.writeTo(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent notice = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(notice);
    }
}
