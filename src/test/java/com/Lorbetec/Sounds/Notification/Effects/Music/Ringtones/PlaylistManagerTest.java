/*
 * Drives the playlist manager service through a launched activity and checks the broadcasts it
 * sends, the status it reports and the JSON file it writes. Each test starts a fresh host and
 * records the five manager broadcast actions into heard. actions() reads their order back with the
 * shared prefix removed. Tests launch the activity and settle pending work so that queued service
 * and broadcast steps finish. They then compare action sequences, saved file fields and status
 * values. Clearing heard before a step limits each check to what that step caused.
 */
package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Each prefix is joined with a suffix to form a full action or extra name, such as BROADCAST +
     * "ERROR" or EXTRA + "STATUS".
     */
    private static final String BROADCAST = "com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.broadcast.";
    private static final String ACTION = "com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.action.";
    private static final String EXTRA = "com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.";

    private AppHost host;
    private List<Intent> heard;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.startDevice();
        // The listener is registered before any launch, so broadcasts from a test's first launch
        // are captured as well.
        heard = host.listen(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    }

    /**
     * Returns the recorded actions in arrival order, each cut after BROADCAST's length, so
     * BROADCAST + "PLAYLIST_SAVED" becomes "PLAYLIST_SAVED". This relies on every recorded action
     * starting with BROADCAST, as all five registered ones do.
     */
    private List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : heard) {
            names.add(intent.getAction().substring(BROADCAST.length()));
        }
        return names;
    }

    private File savedFile() {
        // The file name the manager reads and writes, resolved inside the app's private files
        // directory.
        return host.app.getFileStreamPath("Audio531245_playlist.json");
    }

    @Test
    public void firstLaunchExpandsAndSavesAndTheNextLaunchLoadsTheSavedList() throws Exception {
        Audio531245 activity = host.launch();
        // With no saved file, the first launch reports NOT_LOADED, then builds a fresh list
        // (EXPANDED) and writes it (SAVED), in that order.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", actions().toString());
        assertEquals(PlaylistStatus.SAVED, Audio531245_PlaylistManager.getStatus(activity));
        assertTrue(savedFile().exists());

        // Next track and repeat all; leaving the screen saves the list.
        activity.findViewById(R.id.next).performClick();
        // Two clicks on the repeat indicator end on ALL_TRACKS, as the saved repeatMode checked
        // below confirms.
        activity.findViewById(R.id.indicator_repeat).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        host.settle();
        // Tearing the activity down is what triggers the save, and settling lets the write finish
        // before the file is read.
        host.controller.pause().stop().destroy();
        host.settle();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        // One next from the starting index 0 gives currentIndex 1.
        assertEquals(1, saved.getJSONObject("playlist").getInt("currentIndex"));
        assertEquals("ALL_TRACKS", saved.getJSONObject("playlist").getString("repeatMode"));

        // Clearing heard makes index 0 of actions() the first broadcast of the second launch.
        heard.clear();
        activity = host.launch();
        assertEquals("PLAYLIST_LOADED", actions().get(0));
        assertFalse(actions().contains("PLAYLIST_EXPANDED"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Audio531245_PlaylistManager.getCurrentPlaylist().repeatMode);
        // The reloaded list keeps all five tracks from the saved file.
        assertEquals(5, Audio531245_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void aListSavedMoreThanADayAgoIsStaleAndExpandedAgain() throws Exception {
        host.launch();
        host.controller.pause().stop().destroy();
        host.settle();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        // 25 hours is 25 * 60 * 60 * 1000 = 90,000,000 ms, and the L keeps the product in long
        // arithmetic. Backdating the timestamp by that amount makes the next launch report STALE.
        saved.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Files.write(savedFile().toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));

        heard.clear();
        host.launch();
        assertEquals("PLAYLIST_NOT_LOADED", actions().get(0));
        // The reason for a failed load travels in the EXTRA + "STATUS" string of the first
        // NOT_LOADED broadcast.
        assertEquals("STALE", heard.get(0).getStringExtra(EXTRA + "STATUS"));
        assertTrue(actions().contains("PLAYLIST_EXPANDED"));

        // A saved file that isn't a list fails to load, and the status says so.
        host.controller.pause().stop().destroy();
        host.settle();
        Files.write(savedFile().toPath(), "not a list".getBytes(StandardCharsets.UTF_8));
        heard.clear();
        host.launch();
        assertEquals("PLAYLIST_NOT_LOADED", actions().get(0));
        assertEquals("ERROR_LOADING", heard.get(0).getStringExtra(EXTRA + "STATUS"));
        // After a failed load, the launch still goes on to save a list.
        assertTrue(actions().contains("PLAYLIST_SAVED"));
    }

    @Test
    public void refreshExpandsAgainWithItsSpinner() throws Exception {
        Audio531245 activity = host.launch();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        heard.clear();

        // Selecting refresh expands the item's action view at once, so the spinner shows before
        // any queued work runs.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        // After settling, only EXPANDED and SAVED follow, with no load step, and the spinner
        // collapses.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", actions().toString());
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void anExpandThatFailsStopsTheSpinner() throws Exception {
        Audio531245 activity = host.launch();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The list to expand is gone before the manager gets to it.
        Audio531245_PlaylistManager.setCurrentPlaylist(null);
        heard.clear();
        host.settle();
        assertEquals("[ERROR]", actions().toString());
        assertEquals("ERROR_EXPANDING", heard.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio531245_PlaylistManager.getStatus(activity));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void aCancelStopsALoadAndALoadWithoutFilenameFails() throws Exception {
        host.launch();
        // A second service instance is built and created directly, so its worker looper can be
        // driven by hand.
        ServiceController<Audio531245_PlaylistManager> manager = Robolectric.buildService(Audio531245_PlaylistManager.class).create();
        // mServiceLooper is read by reflection. Pausing it lets both the LOAD and the CANCEL
        // commands be delivered before the worker runs anything.
        Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
        shadowOf(worker).pause();
        manager.withIntent(Audio531245_PlaylistManager.createLoadIntent(host.app, "Audio531245_playlist.json")).startCommand(0, 1);
        manager.withIntent(new Intent(ACTION + "CANCEL")).startCommand(0, 2);
        heard.clear();
        // Unpausing and idling runs the queued work. The cancelled load ends in a single ERROR
        // broadcast, and the status becomes CANCELLED_LOADING.
        shadowOf(worker).unPause();
        shadowOf(worker).idle();
        host.settle();
        assertEquals("[ERROR]", actions().toString());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio531245_PlaylistManager.getStatus(host.app));

        manager = Robolectric.buildService(Audio531245_PlaylistManager.class).create();
        heard.clear();
        // This LOAD intent is built without createLoadIntent and carries no filename, so the
        // manager has no file to open and reports ERROR_LOADING.
        manager.withIntent(new Intent(ACTION + "LOAD")).startCommand(0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
        host.settle();
        assertEquals("[ERROR]", actions().toString());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio531245_PlaylistManager.getStatus(host.app));
    }
}
