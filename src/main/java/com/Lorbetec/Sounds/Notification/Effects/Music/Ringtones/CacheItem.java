package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The cache's record of one track, keyed by its address: the downloaded file, its status and
 * the saved play position.
 */
public class CacheItem {

    /**
     * Download states (READY to ERROR) and play states (PLAYING to STOPPED) of a track. NONE and
     * READY both mean nothing is going on.
     */
    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * Name of the downloaded file in the cache folder, empty when there is none.
     */
    public String fileName = "";
    public boolean downloaded;
    public Status status = Status.NONE;
    /**
     * Saved play position in milliseconds.
     */
    public int position;
    /**
     * Download progress in bytes.
     */
    public int progress;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        fileName = other.fileName;
        downloaded = other.downloaded;
        status = other.status;
        position = other.position;
        progress = other.progress;
    }

    /**
     * The shared record of a track the cache doesn't hold; not to be changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
