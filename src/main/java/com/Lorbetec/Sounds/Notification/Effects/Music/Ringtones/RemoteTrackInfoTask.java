package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its SHOUTcast server's 7.html page, given the stream's
 * address. Anything that fails gives TrackInfo.empty().
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

    public interface Listener {
        void onTrackInfoLoaded(TrackInfo info);
    }

    private static final int MAX_PAGE_BYTES = 16384;
    private final Listener listener;

    public RemoteTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // The server sends its stream, not the page, to a client that isn't a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                for (int n; page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return parse(page.toString("UTF-8"));
        } catch (IOException e) {
            return TrackInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }

    /**
     * The page's text, tags removed, is one line: current listeners, stream status, peak
     * listeners, max listeners, unique listeners, bitrate, song title. The title may hold commas.
     * Anything else gives TrackInfo.empty().
     */
    static TrackInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return TrackInfo.empty();
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return TrackInfo.empty();
        }
        return new TrackInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
    }
}
