/*
 * Tags are read on a background thread and handed to the listener on the main thread.
 */
package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded tags of a remote file from its address.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String, String[]> {
    private final Listener listener;

    public StreamTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            release(retriever);
            // On failure the retriever is released here, because readTags, which normally releases
            // it, never ran. Four nulls give the listener the same shape as a file with no tags.
            return new String[4];
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
