package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports each step as a local
 * broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every report carries
 * back the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Address to the time a cancel was asked for; downloads of it requested until then stop.
     * Written on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is taken here, on the main thread, since onHandleIntent is busy with the download it
     * is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (uri != null) {
                cancels.put(uri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String uri = request.getStringExtra(PREFIX + "extra.FROM_URI");
        String path = request.getStringExtra(PREFIX + "extra.TO_PATH");
        long requested = request.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis());
        if (uri == null || path == null) {
            report(request, "ERROR", PREFIX + "extra.ERROR_MESSAGE", "No address or path");
            return;
        }
        if (isCancelled(uri, requested)) {
            report(request, "CANCELLED", null, null);
            return;
        }
        report(request, "DOWNLOADING", null, null);
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String mimeType = mimeType(connection.getContentType());
            ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                report(request, "ERROR", PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unacceptable_mime_type, mimeType));
                return;
            }
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            part.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(uri, requested)) {
                        out.close();
                        part.delete();
                        report(request, "CANCELLED", null, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = now;
                        reportProgress(request, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            reportProgress(request, done, total);
            File target = new File(path);
            if (target.exists() && !target.delete() || !part.renameTo(target)) {
                throw new IOException("Unable to write " + path);
            }
            report(request, "DOWNLOADED", null, null);
        } catch (IOException e) {
            part.delete();
            report(request, "ERROR", PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String uri, long requested) {
        Long cancelled = cancels.get(uri);
        return cancelled != null && requested <= cancelled;
    }

    // "audio/ogg; charset=x" gives "audio/ogg".
    private static String mimeType(String contentType) {
        if (contentType == null) {
            return "";
        }
        int end = contentType.indexOf(';');
        return (end >= 0 ? contentType.substring(0, end) : contentType).trim().toLowerCase(Locale.US);
    }

    private void reportProgress(Intent request, long done, long total) {
        Intent notice = notice(request, "PROGRESS");
        notice.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
        notice.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(notice);
    }

    private void report(Intent request, String what, String key, String value) {
        Intent notice = notice(request, what);
        if (key != null) {
            notice.putExtra(key, value);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(notice);
    }

    private Intent notice(Intent request, String what) {
        Intent notice = new Intent(PREFIX + "FileDownloader.broadcast." + what);
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra(PREFIX + "extra.FROM_URI", request.getStringExtra(PREFIX + "extra.FROM_URI"));
        notice.putExtra(PREFIX + "extra.TO_PATH", request.getStringExtra(PREFIX + "extra.TO_PATH"));
        notice.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"));
        notice.putExtra(PREFIX + "extra.AUTOPLAY", request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        notice.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
        return notice;
    }
}
