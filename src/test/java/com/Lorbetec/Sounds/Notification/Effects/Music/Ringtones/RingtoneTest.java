/*
 * Exercises setting a playlist sound as the ringtone, notification sound or alarm, through row
 * menus, permission prompts and SetRingtoneService, on top of a launched activity. Each test
 * grants or withholds the write-settings app op and the external storage permission, then picks a
 * menu entry by its title. It then inspects the copied file in the public folder, the media store
 * row recorded by the host, the system setting, and the RINGTONE_SET or ERROR broadcasts gathered
 * in heard. Refusals are checked through toast text and through the absence of broadcasts and
 * settings.
 */
package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Shared prefix for the service's broadcast actions and its AUDIO_ITEM and RINGTONE_TYPE
     * extras.
     */
    private static final String PREFIX = "com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";

    private AppHost host;
    private Audio531245 activity;
    private List<Intent> heard;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        activity = host.launch();
        heard = host.listen(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
    }

    /**
     * Sets the WRITE_SETTINGS app op for this uid and package. MODE_ERRORED plays the user who has
     * not allowed the app to change system settings.
     */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void assertSet(String folder, String file, String setting, String flag) {
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), file);
        assertTrue(copy.length() > 0);
        ContentValues row = null;
        for (ContentValues values : host.mediaStore.rows.values()) {
            if (copy.getAbsolutePath().equals(values.getAsString(MediaStore.MediaColumns.DATA))) {
                row = values;
            }
        }
        assertTrue(row.getAsBoolean(flag));
        String uri = Settings.System.getString(host.app.getContentResolver(), setting);
        assertTrue(uri, uri.startsWith("content://media/"));
        assertEquals(row.getAsString(MediaStore.MediaColumns.MIME_TYPE),
                host.app.getContentResolver().getType(android.net.Uri.parse(uri)));
    }

    @Test
    public void aLocalSoundBecomesTheRingtoneNotificationSoundOrAlarm() {
        // Both permission gates are open up front, so each menu choice goes straight to the
        // service. Rows 0, 1 and 2 are the sounds copied as chime.ogg, alert.ogg and bell.ogg.
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.chooseFromRowMenu(0, "Set as ringtone");
        assertSet(Environment.DIRECTORY_RINGTONES, "chime.ogg", Settings.System.RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        host.chooseFromRowMenu(1, "Set as notification sound");
        assertSet(Environment.DIRECTORY_NOTIFICATIONS, "alert.ogg", Settings.System.NOTIFICATION_SOUND,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        host.chooseFromRowMenu(2, "Set as alarm sound");
        assertSet(Environment.DIRECTORY_ALARMS, "bell.ogg", Settings.System.ALARM_ALERT, MediaStore.Audio.AudioColumns.IS_ALARM);
        // There is one RINGTONE_SET broadcast per sound set, and the third carries
        // RingtoneManager.TYPE_ALARM in its RINGTONE_TYPE extra.
        assertEquals(3, heard.size());
        assertEquals(RingtoneManager.TYPE_ALARM, heard.get(2).getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
    }

    @Test
    public void theWriteSettingsScreenThenTheStoragePermissionComeFirst() {
        // Without the app op, the menu choice first shows an explanation dialog. Its positive
        // button starts the MANAGE_WRITE_SETTINGS screen for this package's URI, for a result.
        allowWriteSettings(false);
        host.chooseFromRowMenu(0, "Set as ringtone");
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.getDataString());

        // The user allows it; the app asks for storage, with its reason first.
        allowWriteSettings(true);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Returning RESULT_OK from that screen resumes the request. Because the rationale flag is
        // set, a second, different dialog explains the storage permission before the system
        // request.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(reason != explanation);
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // The permission request code is the ringtone type. The later permission results with that
        // code set the ringtone, as the grant path below shows.
        assertEquals(RingtoneManager.TYPE_RINGTONE, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Denied: nothing is set.
        activity.onRequestPermissionsResult(RingtoneManager.TYPE_RINGTONE,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        host.settle();
        assertTrue(heard.isEmpty());
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.RINGTONE));

        // Asked again and granted: the ringtone is set.
        host.chooseFromRowMenu(0, "Set as ringtone");
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(RingtoneManager.TYPE_RINGTONE,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertSet(Environment.DIRECTORY_RINGTONES, "chime.ogg", Settings.System.RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void liveStreamsPhonelessDevicesAndMissingStorageAreRefused() {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 4 is the live stream and is refused. The toast names the chosen kind as plain text.
        host.chooseFromRowMenu(4, "Set as notification sound");
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, "notification sound"),
                ShadowToast.getTextOfLatestToast());

        // With storage unmounted, even a local sound is refused with a toast, and no service
        // broadcast follows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.chooseFromRowMenu(0, "Set as alarm sound");
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, "alarm sound"),
                ShadowToast.getTextOfLatestToast());
        host.settle();
        assertTrue(heard.isEmpty());

        // With PHONE_TYPE_NONE, the long-press menu drops "Set as ringtone" but keeps the
        // notification entry. The titles are joined with '|' so that a failing assertion prints
        // the whole menu.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        host.row(0).performLongClick();
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.append(entries.getItemAtPosition(i)).append('|');
        }
        assertFalse(titles.toString(), titles.toString().contains("Set as ringtone"));
        assertTrue(titles.toString(), titles.toString().contains("Set as notification sound"));
    }

    @Test
    public void aSoundThatCannotBeCopiedGivesAnError() {
        // An item for missing.ogg, started on the service directly without the menu, cannot be
        // copied. The service broadcasts ERROR with the unable_to_copy_sound message naming the
        // title "Missing", and it writes no ringtone setting.
        AudioItem missing = new AudioItem("missing.ogg", "Missing", "", AudioItem.Type.AUDIO);
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", missing)
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        host.settle();
        assertEquals(PREFIX + "ERROR", heard.get(0).getAction());
        assertEquals(activity.getString(R.string.unable_to_copy_sound, "Missing"),
                heard.get(0).getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE"));
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.RINGTONE));
    }
}
