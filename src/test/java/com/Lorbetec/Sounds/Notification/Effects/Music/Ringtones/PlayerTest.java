/*
 * Robolectric tests of playback as the user drives it: row taps, transport buttons, menus, the
 * seek bar, track ends under repeat and shuffle, per-track failures and retries, saved settings,
 * sharing and recreation. setUp launches the screen through a fresh host. The helpers click a view
 * or pick a menu item and then settle, and host.advance moves the clock so the player runs. State
 * is read both from the service through player() and from the screen's text views, so the checks
 * compare what the service holds with what the screen shows.
 */
package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private AppHost host;
    private Audio531245 activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        activity = host.launch();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    /**
     * Reads from whichever activity the field holds now; tests reassign it after each relaunch.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Settles after the click, so the next assertion sees the service's response.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Runs onPrepareOptionsMenu before selecting, as opening a real menu would, so checked and
     * visible states match the player first.
     */
    private void menu(int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onPrepareOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
        host.settle();
    }

    /**
     * Plays row 1 and checks service and screen. It then leaves with the track playing and reopens
     * from the notification's saved intent. Last, it relaunches from the launcher with binds held
     * until after the saved list arrives.
     */
    @Test
    public void tappingARowPlaysItAndItsNotificationReopensTheScreen() throws Exception {
        host.row(1).performClick();
        host.settle();
        // 200 ms lets the player start before state is read.
        host.advance(200);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        assertEquals("Alert", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        host.advance(1000);
        // Progress is in milliseconds: a second later it is at least 1000 and the elapsed time
        // reads 0:01.
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));

        Notification notification = shadowOf(player()).getLastForegroundNotification();
        // The notification's content intent is what reopens the screen; its saved intent must
        // carry fromNotification.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        // The screen is left, the track plays on, and the notification is tapped.
        host.controller.pause().stop();
        host.settle();
        int position = player().getPosition();
        activity = host.launch(reopen);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        // The position can only have moved forward, so playback was not restarted by the reopen.
        assertTrue(player().getPosition() >= position);
        assertEquals("Alert", text(R.id.track_title));

        // Left, then opened afresh from the launcher; the saved list arrives before the player is bound.
        host.controller.pause().stop().destroy();
        host.settle();
        // While held is set, every bind except one with AppHost.HOLD waits until release(), so the
        // saved list reaches the screen before the player is bound.
        BindRecordingShadow.held = new ArrayList<>();
        activity = host.launch();
        BindRecordingShadow.release();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        assertEquals("Alert", text(R.id.track_title));
    }

    /**
     * Starting from the launch's own playback: pause, play, next twice, prev, then Stop from the
     * menu.
     */
    @Test
    public void transportButtonsPauseMoveAndStop() {
        host.advance(200);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, the elapsed time blinks: it is invisible 600 ms in and visible again 500
        // ms later.
        host.advance(600);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        click(R.id.next);
        click(R.id.next);
        host.advance(200);
        assertEquals(2, player().getPlaylist().getCurrentIndex());
        assertEquals("Bell", text(R.id.track_title));
        click(R.id.prev);
        host.advance(200);
        assertEquals("Alert", text(R.id.track_title));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        // Stopping leaves the track title empty.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /**
     * With repeat off, the last row's end stops play. One click of repeat replays the same track.
     * A second click repeats all, wrapping from row 4 to row 0. Shuffle then follows shuffleOrder.
     */
    @Test
    public void aTrackEndAdvancesByTheRepeatAndShuffleModes() {
        // Repeat off: the last track ends the list.
        host.row(4).performClick();
        host.settle();
        // A little more than one whole track, so the track end has happened before the check.
        host.advance(AppHost.TRACK_MILLIS + 300);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());

        click(R.id.indicator_repeat);
        host.row(2).performClick();
        host.settle();
        host.advance(AppHost.TRACK_MILLIS + 300);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals(2, player().getPlaylist().getCurrentIndex());

        click(R.id.indicator_repeat);
        host.row(4).performClick();
        host.settle();
        host.advance(AppHost.TRACK_MILLIS + 300);
        assertEquals(0, player().getPlaylist().getCurrentIndex());
        assertEquals("Chime", text(R.id.track_title));

        click(R.id.indicator_shuffle);
        Playlist list = player().getPlaylist();
        // The expected next index is the entry after the current one in shuffleOrder, wrapping
        // with % size. For example, order [3,0,4,1,2] with current 4 gives position 2, so next is
        // shuffleOrder[3] = 1.
        int next = list.shuffleOrder.get((list.shuffleOrder.indexOf(list.getCurrentIndex()) + 1) % list.size());
        host.advance(AppHost.TRACK_MILLIS + 300);
        assertEquals(next, list.getCurrentIndex());
    }

    /**
     * Builds the key ShadowMediaPlayer uses for an asset, "asset@" plus the file's start offset in
     * the package, so the provider below can recognise that asset.
     */
    private DataSource asset(String name) throws IOException {
        try (AssetFileDescriptor fd = host.app.getAssets().openFd(name)) {
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    @Test
    public void eachTrackHasItsOwnRetriesAndAFailureNamesTheTrack() throws Exception {
        // Bell, Remote Tone and Live Radio fail once each, half a second in; Alert always does.
        Set<DataSource> failOnce = new HashSet<>();
        failOnce.add(asset("bell.ogg"));
        failOnce.add(DataSource.toDataSource(activity.getString(R.string.remote_audio_url)));
        failOnce.add(DataSource.toDataSource(activity.getString(R.string.live_stream_url)));
        DataSource alert = asset("alert.ogg");
        // Every source gets a TRACK_MILLIS track. A source in failOnce errors at 500 ms only the
        // first time, because remove takes it out of the set; alert errors every time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 100);
            if (failOnce.remove(source) || source.equals(alert)) {
                info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
        // Repeat is off: each track end moves on to a track that fails once.
        host.row(2).performClick();
        host.settle();
        // After 9000 ms playback is at index 4 and still running, so one failure per track did not
        // stop the list.
        host.advance(9000);
        assertEquals(4, player().getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals("Live Radio", text(R.id.track_title));

        host.row(1).performClick();
        host.settle();
        // Alert errors on every attempt, so after 2000 ms the title names it as unplayable.
        host.advance(2000);
        assertEquals("Unable to play Alert", text(R.id.track_title));
        // Bell is set to fail once more before next moves to it; it must still be playing a second
        // later.
        failOnce.add(asset("bell.ogg"));
        click(R.id.next);
        host.advance(1000);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals("Bell", text(R.id.track_title));

        // A saved list whose current row names a sound missing from the package: the launch plays it.
        menu(R.id.stop);
        host.controller.pause().stop().destroy();
        host.settle();
        // Edits the saved playlist JSON directly, setting currentIndex to 0 and that row's uri to
        // missing.ogg.
        File saved = host.app.getFileStreamPath("Audio531245_playlist.json");
        JSONObject root = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        root.getJSONObject("playlist").put("currentIndex", 0).getJSONArray("items").getJSONObject(0).put("uri", "missing.ogg");
        Files.write(saved.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
        activity = host.launch();
        // The launch tries the current row, fails and stops, and names that row's title, Chime.
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        assertEquals("Unable to play Chime", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        host.advance(200);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag (fromUser true) to 2100 ms. The position must then be
        // at least 2100 and the elapsed time show 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2100, true);
        host.settle();
        assertTrue(player().getPosition() >= 2100);
        assertEquals("0:02", text(R.id.time_current));
    }

    /**
     * Shuffle and repeat are set by indicator and menu, confirmed by toasts and checked items,
     * stored in shared preferences, and kept across a relaunch.
     */
    @Test
    public void shuffleAndRepeatChangeWithToastsAndMenusAndAreKept() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        // Each repeat click moves on: current song, then all songs, then off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());

        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        // Prepared again so the checked states reflect the changes just made.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        // The repeat mode is stored by enum name under REPEAT_MODE in the preferences file named
        // AudioActivity.
        assertEquals("ALL_TRACKS", activity.getSharedPreferences(
                "com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));

        host.controller.pause().stop().destroy();
        host.settle();
        activity = host.launch();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
    }

    /**
     * Share while Alert plays sends "Listening to Alert". Share from row 3's menu also appends the
     * remote URL after the title Remote Tone.
     */
    @Test
    public void shareSendsWhatIsPlayingOrTheChosenRow() {
        host.row(1).performClick();
        host.settle();
        host.advance(200);
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Alert", share.getStringExtra(Intent.EXTRA_TEXT));

        host.chooseFromRowMenu(3, "Share");
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Remote Tone " + activity.getString(R.string.remote_audio_url),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        // Right after launch, this menu item answers with the no_current_track toast.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Recreates the activity while Bell plays. The new instance is handed to the host before
     * settling, and it must then show Bell and five rows with playback unchanged.
     */
    @Test
    public void recreationKeepsTheStatusLineAndTheList() {
        host.row(2).performClick();
        host.settle();
        host.advance(200);
        host.controller.recreate();
        // recreate makes a new instance, so both the test and the host switch to it.
        activity = (Audio531245) host.controller.get();
        host.activity = activity;
        host.settle();
        assertEquals("Bell", text(R.id.track_title));
        assertEquals(5, ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals(2, player().getPlaylist().getCurrentIndex());
    }
}
