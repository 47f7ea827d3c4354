/*
 * Keeps media-store rows in memory, in insertion order, under ids counted from 1. insert stores a
 * copy and returns the URI with the new id appended, getType reads the MIME type of the row that
 * id names, and delete removes rows by exact file path. query always returns null and update
 * always returns 0.
 */
package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device's media store, as far as the app uses it: rows of audio files that can be added,
 * typed and removed by path.
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Keyed by id and package-visible, so tests in this package can read what was inserted.
     */
    final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    /**
     * Last id handed out; the first insert pre-increments it to 1.
     */
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stores a copy, so later changes to the caller's values leave the row as inserted.
        rows.put(++lastId, new ContentValues(values));
        return ContentUris.withAppendedId(uri, lastId);
    }

    @Override
    public String getType(Uri uri) {
        // An id with no row gives null.
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    /**
     * Only "_data=?" selections, which the app uses.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Any other selection matches nothing, and && keeps selectionArgs unread. The count is the
        // size difference, so two rows with the given path return 2.
        int before = rows.size();
        rows.values().removeIf(row -> (MediaStore.MediaColumns.DATA + "=?").equals(selection)
                && selectionArgs[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
        return before - rows.size();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
