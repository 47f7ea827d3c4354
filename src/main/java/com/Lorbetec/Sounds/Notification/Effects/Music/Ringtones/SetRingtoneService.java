/*
 * onHandleIntent runs on the service's worker thread, one intent at a time, in three steps that
 * each need the one before: copy the sound into the shared folder, add a media-store row for that
 * copy, then point the type's default at the row's address. A failed copy deletes the partial
 * file, and a failed insert stops before the default changes; each sends an error through
 * sendError. Only a run that gets through all three broadcasts the type and the new sound address.
 */
package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the system's ringtone, notification sound or alarm sound: copies its sound
 * (an asset, or a remote file from its address) to the shared folder for that type, registers
 * the copy with the media store and makes it the default of the type. Broadcasts RINGTONE_SET,
 * or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // An empty or null title falls back to the track's address, so messages and the
        // media-store row always have a name.
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // Alarm and notification types get their own folders; any other type value, not only
        // TYPE_RINGTONE, goes to the ringtones folder.
        File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
        String name = item.uri.replaceAll("[?#].*$", "");
        File file = new File(dir, name.substring(name.lastIndexOf('/') + 1));
        try {
            // The result is ignored: if the folder can't be made, opening the output file throws
            // and the catch below handles it.
            dir.mkdirs();
            // An asset is read from the given folder when one is set, so folder "tones" and uri
            // "beep.ogg" open "tones/beep.ogg".
            InputStream in = item.isRemote() ? new URL(item.uri).openStream()
                    : getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            // Removes a partly written copy so no broken file is left under the sound's name.
            file.delete();
            sendError(getString(R.string.unable_to_copy_sound, title));
            return;
        }
        String path = file.getAbsolutePath();
        // The extension is taken from the copied file's path and lower-cased with a fixed locale,
        // so the MIME lookup doesn't depend on the device language.
        String extension = MimeTypeMap.getFileExtensionFromUrl(path).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/" + extension);
        // The three flags match the folder choice above; a type other than the three known ones
        // sets none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A copy set before has its row replaced.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        // On a null insert the default is left unchanged.
        Uri soundUri = resolver.insert(contentUri, values);
        if (soundUri == null) {
            sendError(getString(R.string.unable_to_register_sound, title));
            return;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        Intent notice = new Intent(PREFIX + "SetRingtoneService.RINGTONE_SET");
        // The category is added because local-broadcast filters only match when they list every
        // category of the intent; receivers must include CATEGORY_DEFAULT.
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", type);
        notice.putExtra(PREFIX + "SetRingtoneService.RINGTONE_URI", soundUri.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(notice);
    }

    private void sendError(String message) {
        Intent notice = new Intent(PREFIX + "SetRingtoneService.ERROR");
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        // The message goes under a shared extra name, not one prefixed with SetRingtoneService.
        notice.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(notice);
    }
}
