/*
 * Checks the track info dialog for local, remote and live-stream rows, and the parser for the
 * stream server's statistics line. Tests seed ShadowMediaMetadataRetriever with tags keyed by a
 * source string, open the dialog through a row menu, and read each text view with shown(). One
 * test holds its own connection to the live stream address so that the server reports a listener.
 * Others cover an unreachable server, a cancelled progress dialog and recreation of the activity.
 */
package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.InputStream;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private AppHost host;
    private Audio531245 activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        activity = host.launch();
    }

    /**
     * Returns the view's text only while it is VISIBLE. Hidden or gone views give null, which
     * tests use to assert that a field is absent.
     */
    private String shown(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void aLocalSoundShowsItsEmbeddedTagsAndDescription() throws Exception {
        AssetFileDescriptor asset = host.app.getAssets().openFd("chime.ogg");
        // The tags are registered under "asset@" plus the asset's start offset, so only a lookup
        // made with that exact source string finds them.
        String source = "asset@" + asset.getStartOffset();
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lorbetec");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Notification Effects");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        host.chooseFromRowMenu(0, "Track info");
        assertEquals("Chime", shown(R.id.title_text));
        assertEquals("Lorbetec", shown(R.id.artist_text));
        assertEquals("Notification Effects", shown(R.id.album_text));
        assertEquals("2026", shown(R.id.year_text));
        // The description is not among the seeded tags.
        assertEquals("A short rising chime", shown(R.id.description_text));
        // A local sound shows no server statistics and hides their heading too.
        assertEquals(null, shown(R.id.shoutcast_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_heading).getVisibility());

        // Turning the device keeps the dialog, on the new screen.
        host.controller.recreate();
        // The host's activity field is replaced by hand after recreate, so later host calls reach
        // the new instance.
        host.activity = (Audio531245) host.controller.get();
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertSame(host.activity, info.getOwnerActivity());
        assertEquals("Lorbetec", shown(R.id.artist_text));
    }

    @Test
    public void theRemoteFileAfterAnotherRowShowsTheTagsReadFromItsAddress() {
        // A dialog for row 1 is opened and dismissed first. This makes row 3's dialog show its own
        // title and tags rather than row 1's.
        host.chooseFromRowMenu(1, "Track info");
        assertEquals("Alert", shown(R.id.title_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        String address = activity.getString(R.string.remote_audio_url);
        // Tags for the remote file are keyed by its URL string. Only the artist is seeded, so
        // album and year stay hidden.
        ShadowMediaMetadataRetriever.addMetadata(address, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in");
        host.chooseFromRowMenu(3, "Track info");
        assertEquals("Remote Tone", shown(R.id.title_text));
        assertEquals("Stand-in", shown(R.id.artist_text));
        assertEquals(null, shown(R.id.album_text));
        assertEquals(null, shown(R.id.year_text));
        // No progress dialog may still be showing once the lookups are done.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void theLiveStreamShowsItsServersFigures() throws Exception {
        String address = activity.getString(R.string.live_stream_url);
        java.net.URL stream = new java.net.URL(address);
        // The socket sends a GET to the stream host and port and reads its first bytes. It stays
        // open while the dialog's lookup runs, so the server counts at least one listener. The
        // "Listeners: 0 " check, with its trailing space, rejects a count of exactly zero.
        try (Socket listener = new Socket(stream.getHost(), stream.getPort())) {
            listener.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
            InputStream in = listener.getInputStream();
            in.read(new byte[64]);
            host.chooseFromRowMenu(4, "Track info");
        }
        String newline = System.getProperty("line.separator");
        // The shown title is the item's title and the server's song title, separated by a blank
        // line.
        assertEquals("Live Radio" + newline + newline + "Test Tone", shown(R.id.title_text));
        String figures = shown(R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith("Online" + newline + "Listeners: "));
        assertFalse(figures, figures.contains("Listeners: 0 "));
        assertTrue(figures, figures.endsWith("Max listeners: 32" + newline + "Bitrate: 32 kbps"));
    }

    @Test
    public void withNoServerTheDialogStillShowsTheTitle() {
        // This points the shared playlist's live row at loopback port 1, where the test expects no
        // server. The lookup then yields no statistics, and the dialog keeps the plain title.
        Audio531245_PlaylistManager.getCurrentPlaylist().getItem(4).uri = "http://127.0.0.1:1/stream";
        host.chooseFromRowMenu(4, "Track info");
        assertEquals("Live Radio", shown(R.id.title_text));
        assertEquals(null, shown(R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        // Opening through openFromRowMenu leaves the progress dialog showing.
        host.openFromRowMenu(0, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // After cancelling and settling, no info dialog replaces the progress one, and
        // showingTrackInfo is false.
        progress.cancel();
        host.settle();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void theStatisticsLineIsReadByItsRules() {
        // The line is split on commas into six numbers, in the order current, status, peak, max,
        // unique and bitrate. The text after the sixth comma is the song title, commas included,
        // so "Artist - Song, Part 2" stays whole. A line with no title field, a field that is not
        // a number, or a line of another shape gives the shared TrackInfo.empty() instance.
        TrackInfo info = RemoteTrackInfoTask.parse("<html><body>3,1,7,100,2,128,Artist - Song, Part 2</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(7, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Part 2", info.getSongTitle());
        assertSame(TrackInfo.empty(), RemoteTrackInfoTask.parse("<html><body>3,1,7,100,2,128</body></html>"));
        assertSame(TrackInfo.empty(), RemoteTrackInfoTask.parse("3,one,7,100,2,128,Song"));
        assertSame(TrackInfo.empty(), RemoteTrackInfoTask.parse("ICY 401 Service Unavailable"));
    }
}
