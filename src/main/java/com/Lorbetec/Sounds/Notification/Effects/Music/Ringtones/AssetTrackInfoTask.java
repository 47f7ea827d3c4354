/*
 * Reads an asset's embedded tags in the background: doInBackground points a MediaMetadataRetriever
 * at the asset's byte range and returns its tags, or four null slots on failure, and onPostExecute
 * hands the array to the listener.
 */
package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded tags of an asset, given its file descriptor, which it closes.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    public AssetTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's part of the descriptor.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            release(retriever);
            return new String[4];
        } finally {
            // Runs on success and failure alike.
            try {
                file.close();
            } catch (IOException e) {
                // nothing left to read
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
