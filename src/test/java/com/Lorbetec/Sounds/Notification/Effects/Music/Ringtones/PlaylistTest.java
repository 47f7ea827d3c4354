/*
 * Unit checks for Playlist navigation, shuffle order, builder defaults and the file loader, run
 * under Robolectric to get an application context. list(size) builds a playlist with id "list" and
 * tracks named track0.ogg upward, with no titles and the type array {"audio", "LIVE_STREAM"}. The
 * tests show the second track taking the LIVE_STREAM type. Each test builds its own lists, so no
 * state is shared between tests.
 */
package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private Playlist list(int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".ogg";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = "list";
        // Titles are given as an empty array, and the third argument is null. Index 0 takes
        // "audio" and index 1 takes "LIVE_STREAM", as the builder test below checks.
        return builder.setTracks(files, new String[0], null, new String[] {"audio", "LIVE_STREAM"}).build();
    }

    @Test
    public void nextAndPreviousWrapOnlyUnderRepeatAll() {
        Playlist list = list(3);
        assertEquals(0, list.getCurrentIndex());
        // Under the default repeat mode, previous at index 0 returns false. Next at the last index
        // also returns false and stays put, for both manual and automatic advance.
        assertFalse(list.previous());
        assertTrue(list.next(Playlist.AdvanceType.MANUAL));
        assertTrue(list.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        assertFalse(list.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());

        // Under ONE_TRACK, an automatic advance returns true but keeps the same index, while a
        // manual next at the end still fails.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        assertFalse(list.next(Playlist.AdvanceType.MANUAL));

        // ALL_TRACKS wraps in both directions: next from index 2 of 3 goes to 0, and previous from
        // 0 goes back to 2.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndWalksItsOrder() {
        Playlist list = list(6);
        // With index 3 current, shuffle places 3 first in shuffleOrder and keeps a permutation of
        // 0 to 5, which is checked by sorting a copy.
        list.setCurrentIndex(3);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        assertEquals(Integer.valueOf(3), list.shuffleOrder.get(0));
        Integer[] sorted = list.shuffleOrder.toArray(new Integer[0]);
        Arrays.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), Arrays.asList(sorted));
        // Each manual next moves to the next entry of shuffleOrder. After five steps the last
        // position is reached and a sixth next fails. Previous then steps back to position 4.
        for (int position = 1; position < 6; position++) {
            assertTrue(list.next(Playlist.AdvanceType.MANUAL));
            assertEquals(list.shuffleOrder.get(position).intValue(), list.getCurrentIndex());
        }
        assertFalse(list.next(Playlist.AdvanceType.MANUAL));
        assertTrue(list.previous());
        assertEquals(list.shuffleOrder.get(4).intValue(), list.getCurrentIndex());
    }

    @Test
    public void theBuilderFillsMissingFieldsAndTheLoaderRejectsABadFile() throws Exception {
        Playlist list = list(2);
        // No titles were supplied, so the title defaults to the empty string.
        assertEquals("", list.getItem(1).title);
        assertEquals(AudioItem.Type.LIVE_STREAM, list.getItem(1).type);
        // Lists of 2 and 1 tracks still count as the same list here, but changing
        // activityClassName alone makes them differ.
        assertTrue(list.isSameList(list(1)));
        list.activityClassName = "Other";
        assertFalse(list.isSameList(list(1)));

        // Mode 0 is Context.MODE_PRIVATE. The file holds a timestamp but no playlist object, and
        // loading it leaves the loader in FAILED.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("bad.json", 0)) {
            out.write("{\"timestamp\": 1}".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(RuntimeEnvironment.getApplication(), "bad.json");
        assertEquals(Playlist.PlaylistLoader.LoaderState.FAILED, loader.state);
    }
}
