package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's records, keyed by address, at most capacity of them: adding one more evicts
 * the least recently used record and deletes its file. The service's threads and the screen's
 * sync pass use it at once, so every access is synchronized; listeners are told outside the
 * lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        /**
         * An evicted record's file was deleted, or couldn't be.
         *
         * @param fileName The evicted record's key: its address
         */
        void onDeleted(String fileName, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile DeleteListener deleteListener;
    public volatile AdHelper.StatusListener statusListener;

    private final int capacity;
    // Access order, so the eldest entry is the least recently used.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The cache folder, in the app's own part of the shared storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * The record of uri, or the shared empty record.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    public synchronized boolean isDownloading(String uri) {
        CacheItem.Status status = getItem(uri).status;
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /**
     * The downloaded file's path in the cache folder, empty when the record names no file.
     */
    public synchronized String getPath(String uri) {
        String fileName = getItem(uri).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * A file name for uri's download: a hash of the address, which keeps names apart, then its
     * last path segment with anything unsafe replaced.
     */
    public String generateFileName(String uri) {
        String name = uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + (name.length() > 0 ? name : "audio");
    }

    public void setFileName(String uri, String fileName) {
        update(uri, null).fileName = fileName != null ? fileName : "";
    }

    public void setDownloaded(String uri, boolean downloaded) {
        update(uri, null).downloaded = downloaded;
    }

    public void setPosition(String uri, int position) {
        update(uri, null).position = position;
    }

    public void setProgress(String uri, int progress) {
        update(uri, null).progress = progress;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        update(uri, status);
    }

    public void setProgressState(String uri, int progress, CacheItem.Status status) {
        update(uri, status).progress = progress;
    }

    /**
     * Finds or adds the record of uri and, given a status, sets it. A changed status goes to the
     * status listener, a record evicted by the addition to the delete listener.
     */
    private CacheItem update(String uri, CacheItem.Status status) {
        CacheItem item;
        boolean changed = false;
        List<Map.Entry<String, CacheItem>> evicted;
        synchronized (this) {
            item = items.get(uri);
            if (item == null) {
                item = new CacheItem();
                items.put(uri, item);
            }
            if (status != null && status != item.status) {
                item.status = status;
                changed = true;
            }
            evicted = evict();
        }
        AdHelper.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
        deleteFiles(evicted);
        return item;
    }

    // Removes the least recently used records beyond capacity; the caller holds the lock.
    private List<Map.Entry<String, CacheItem>> evict() {
        List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            evicted.add(iterator.next());
            iterator.remove();
        }
        return evicted;
    }

    private void deleteFiles(List<Map.Entry<String, CacheItem>> evicted) {
        for (Map.Entry<String, CacheItem> entry : evicted) {
            String fileName = entry.getValue().fileName;
            File file = new File(getDirectory(), fileName);
            if (fileName.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    /**
     * Takes in the records of other that this map lacks, and those that other has downloaded or
     * is downloading where this map has no download of its own.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        List<Map.Entry<String, CacheItem>> evicted;
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                if (mine == null || (!mine.downloaded && (theirs.downloaded
                        || theirs.status == CacheItem.Status.QUEUED || theirs.status == CacheItem.Status.DOWNLOADING))) {
                    items.put(entry.getKey(), theirs);
                }
            }
            evicted = evict();
        }
        deleteFiles(evicted);
    }

    /**
     * Writes the records as JSON, least recently used first, to fileName in the app's private
     * files.
     */
    public void writeTo(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("uri", entry.getKey())
                            .put("fileName", item.fileName)
                            .put("downloaded", item.downloaded)
                            .put("status", item.status.name())
                            .put("position", item.position)
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Adds the records that writeTo wrote to fileName.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    public void readFrom(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        List<Map.Entry<String, CacheItem>> evicted;
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.fileName = entry.getString("fileName");
                    item.downloaded = entry.getBoolean("downloaded");
                    item.status = CacheItem.Status.valueOf(entry.getString("status"));
                    item.position = entry.getInt("position");
                    item.progress = entry.getInt("progress");
                    items.put(entry.getString("uri"), item);
                }
                evicted = evict();
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file: " + e.getMessage(), e);
        }
        deleteFiles(evicted);
    }
}
