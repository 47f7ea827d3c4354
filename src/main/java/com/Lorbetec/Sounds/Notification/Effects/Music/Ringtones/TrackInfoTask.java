package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that look up a track's info off the main thread; the screen keeps the
 * running one and cancels it with its progress dialog.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        /**
         * The embedded tags; null where the file has none.
         */
        void onMetadataLoaded(String title, String album, String artist, String year);
    }

    /**
     * Reads title, album, artist and year from a retriever that has its data source, and
     * releases it.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        String[] tags = new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        release(retriever);
        return tags;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // released already; newer releases declare an IOException here
        }
    }

    static void deliver(Listener listener, String[] tags) {
        listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
