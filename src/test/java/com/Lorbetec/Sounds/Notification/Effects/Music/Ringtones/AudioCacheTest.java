/*
 * Robolectric tests of the audio cache service and its map, driven by intents on the app's own
 * action names and checked through the broadcasts the service sends. Each test gets a fresh host
 * device in setUp, which subscribes to the cache and downloader broadcasts before anything runs;
 * heard is the list of those intents in arrival order. Tests launch the screen, send DOWNLOAD or
 * DELETE intents or call the service directly, let the host settle, then read cache items, files
 * on disk and the recorded broadcasts. The last test uses AudioCacheMap alone, for
 * least-recently-used eviction and merging.
 */
package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package-qualified prefix shared by every action and extra name used here. CACHE adds the
     * service's broadcast namespace, so CACHE + "LOADED" is the full action name asserted as
     * "LOADED".
     */
    private static final String PREFIX = "com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String CACHE = PREFIX + "AudioCache.broadcast.";

    private AppHost host;
    /**
     * Intents heard so far for the subscribed actions. actions() maps them index for index, so
     * heard.get(actions().lastIndexOf(x)) is the latest broadcast of kind x.
     */
    private List<Intent> heard;
    /**
     * URL of the remote sample, read from resources; the download tests key cache items by it.
     */
    private String remote;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.startDevice();
        // Subscribes before any launch, so broadcasts sent while the screen loads are captured
        // too. PROGRESS and CANCELLED are FileDownloader broadcasts, not cache broadcasts.
        heard = host.listen(CACHE + "LOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "DOWNLOADED", CACHE + "DELETED", CACHE + "ERROR",
                PREFIX + "FileDownloader.broadcast.PROGRESS", PREFIX + "FileDownloader.broadcast.CANCELLED",
                CACHE + "STATUS_CHANGE");
        remote = host.app.getString(R.string.remote_audio_url);
    }

    /**
     * Asked of the host on every call instead of held in a field, so a test that restarts the
     * device reads whichever service the host then reports.
     */
    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /**
     * Keeps only the text after the last dot. For example, PREFIX + "AudioCache.broadcast.LOADED"
     * becomes "LOADED". Cache and downloader actions share this short-name space.
     */
    private List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : heard) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /**
     * Starts the cache service by explicit component, with an action such as PREFIX +
     * "AudioCache.action.DOWNLOAD". The source goes in the FROM_URI extra and the intent has no
     * data URI.
     */
    private void send(String action, String uri) {
        host.app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri));
    }

    /**
     * A map saved under the screen's own file name before launch must be taken in. The service
     * then runs on audio_cache.dat with the saved position 1234 and announces LOADED. The screen's
     * file is gone from app storage, yet hasCache still reports an entry under that name.
     */
    @Test
    public void theScreenBindsTheCacheWhichTakesInTheScreensOwnCacheFile() throws Exception {
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setPosition(remote, 1234);
        // Written before launch, so the service can find it on its first load.
        own.writeTo(host.app, "Audio531245_cache.dat");
        host.launch();
        assertEquals("audio_cache.dat", cache().currentFileName);
        assertEquals(1234, cache().getItem(remote).position);
        assertTrue(actions().contains("LOADED"));
        assertFalse(host.app.getFileStreamPath("Audio531245_cache.dat").exists());
        assertTrue(AudioCacheService.hasCache(cache(), "Audio531245_cache.dat"));
    }

    /**
     * One download, a repeat of it, a delete, then a download with storage unmounted. Each step is
     * checked through files, item fields and broadcasts.
     */
    @Test
    public void aDownloadFillsTheCacheAndADeleteEmptiesIt() throws Exception {
        host.launch();
        send("DOWNLOAD", remote);
        host.settle();
        File file = new File(cache().getItemPath(remote));
        // The downloaded file must match stubs/media/remote.ogg byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/remote.ogg").toPath()), Files.readAllBytes(file.toPath()));
        // The item's file must sit inside the service's cache directory.
        assertTrue(file.getPath().startsWith(cache().getCacheDirectory()));
        assertTrue(cache().getItem(remote).downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(remote).status);
        // The last PROGRESS broadcast reports total and progress bytes both equal to the final
        // file length, meaning the transfer reached its end.
        Intent progress = heard.get(actions().lastIndexOf("PROGRESS"));
        assertEquals(file.length(), progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        assertEquals(file.length(), progress.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
        assertTrue(actions().contains("DOWNLOADED"));
        // The latest STATUS_CHANGE carries the new status as its enum name in the STATUS extra.
        assertEquals("DOWNLOADED", heard.get(actions().lastIndexOf("STATUS_CHANGE")).getStringExtra(PREFIX + "extra.STATUS"));
        // The map must have been written to app storage once the download finished.
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());
        // Asked again, the file is already there and the service leaves the foreground.
        send("DOWNLOAD", remote);
        host.settle();
        assertTrue(actions().contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache()).isForegroundStopped());

        send("DELETE", remote);
        host.settle();
        // Delete removes the file and clears downloaded, but keeps the item with status READY
        // instead of dropping it.
        assertFalse(file.exists());
        assertFalse(cache().getItem(remote).downloaded);
        assertEquals(CacheItem.Status.READY, cache().getItem(remote).status);
        assertTrue(actions().contains("DELETED"));

        // Without writable storage nothing is fetched, and the service leaves the foreground.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        send("DOWNLOAD", remote);
        host.settle();
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    /**
     * A download is started on the default map, and the service switches to other_cache.dat before
     * it settles. The finished download must land in audio_cache.dat, in the static map, on disk
     * and in the saved file, and not in the map now current.
     */
    @Test
    public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        host.launch();
        cache().download(remote, false, false, null);
        // Switched before settle, so the download completes only after the service's current file
        // has changed.
        cache().selectCache("other_cache.dat", false);
        host.settle();
        AudioCacheMap first = AudioCacheService.getCache("audio_cache.dat");
        assertTrue(first.isCached(remote));
        assertTrue(new File(first.getPath(remote)).exists());
        // Reads the saved file into a fresh map, proving the result was persisted and not only
        // held in memory.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(host.app, "audio_cache.dat");
        assertTrue(saved.isCached(remote));
        assertFalse(cache().isCached(remote));
        assertTrue(actions().contains("DOWNLOADED"));
    }

    /**
     * A URL that answers with an HTML page ends in ERROR, with text/html in the message and the
     * URL in FILE. A live stream cancelled mid-transfer ends CANCELLED, with a CANCELLED broadcast
     * and no file left behind.
     */
    @Test
    public void anHtmlAnswerIsRefusedAndACancelStopsADownload() throws Exception {
        host.launch();
        // Resolves "/7.html" against the remote URL, keeping its scheme and host and replacing the
        // path.
        String page = new java.net.URL(new java.net.URL(remote), "/7.html").toString();
        send("DOWNLOAD", page);
        host.settle();
        assertEquals(CacheItem.Status.ERROR, cache().getItem(page).status);
        Intent error = heard.get(actions().lastIndexOf("ERROR"));
        assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(page, error.getStringExtra(PREFIX + "extra.FILE"));

        String stream = host.app.getString(R.string.live_stream_url);
        send("DOWNLOAD", stream);
        // Settles only until the item is DOWNLOADING, so the cancel below arrives while the
        // transfer is still under way.
        host.settleUntil(() -> cache().getItem(stream).status == CacheItem.Status.DOWNLOADING);
        // The cancel goes to FileDownloader, not the cache service. It carries the same FROM_URI
        // and a TIMESTAMP of now.
        host.app.startService(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", stream)
                .putExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, cache().getItem(stream).status);
        assertTrue(actions().contains("CANCELLED"));
        assertFalse(new File(cache().getItemPath(stream)).exists());
    }

    /**
     * Position 2500 and status PAUSED are saved with SAVE_CACHE, the screen is destroyed and the
     * device restarted. Both values must come back after the second launch.
     */
    @Test
    public void aSavedCacheComesBackInTheNextProcess() throws Exception {
        host.launch();
        cache().setItemPosition(remote, 2500);
        cache().setItemStatus(remote, CacheItem.Status.PAUSED);
        host.app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        // Ends the screen's lifecycle before the device is started again below.
        host.controller.pause().stop().destroy();
        host.settle();

        host.startDevice();
        host.launch();
        assertEquals(2500, cache().getItem(remote).position);
        assertEquals(CacheItem.Status.PAUSED, cache().getItem(remote).status);
    }

    /**
     * The remote item is pointed at gone.ogg, which does not exist, and flagged downloaded. After
     * the screen is stopped, restarted and resumed, the flag must be cleared.
     */
    @Test
    public void theSyncPassClearsTheFlagOfAFileThatIsGone() throws Exception {
        host.launch();
        cache().cache.setFileName(remote, "gone.ogg");
        cache().setItemFlag(remote, true);
        host.controller.pause().stop();
        host.settle();
        host.controller.restart().resume();
        host.settle();
        assertFalse(cache().getItem(remote).downloaded);
    }

    /**
     * Both map files are prepared before launch. The shared one claims a missing file is
     * downloaded; the screen's own has a live stream left PLAYING and a DOWNLOADED bell.ogg whose
     * file exists. After launch the missing file's flag is cleared, PLAYING becomes STOPPED, and
     * bell.ogg counts as downloaded.
     */
    @Test
    public void aFreshLaunchSyncsTheCacheOnceTheListArrives() throws Exception {
        String live = host.app.getString(R.string.live_stream_url);
        AudioCacheMap shared = new AudioCacheMap(10, null);
        shared.setFileName(remote, "gone.ogg");
        shared.setDownloaded(remote, true);
        shared.writeTo(host.app, "audio_cache.dat");
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setStatus(live, CacheItem.Status.PLAYING);
        own.setFileName("bell.ogg", "bell.ogg");
        own.setStatus("bell.ogg", CacheItem.Status.DOWNLOADED);
        own.writeTo(host.app, "Audio531245_cache.dat");
        // Creates the map's directory and a one-byte bell.ogg, so that file is present when the
        // cache is checked.
        new File(own.getDirectory()).mkdirs();
        Files.write(new File(own.getDirectory(), "bell.ogg").toPath(), new byte[] {1});
        host.launch();
        assertFalse(cache().getItem(remote).downloaded);
        assertEquals(CacheItem.Status.STOPPED, cache().getItem(live).status);
        assertTrue(cache().getItem("bell.ogg").downloaded);
    }

    /**
     * A map of capacity 2 whose listener records each removed key and whether its file was deleted
     * ("deleted") or left ("kept").
     */
    @Test
    public void theMapEvictsTheLeastRecentlyUsedAndMergesDownloads() throws Exception {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, done) -> deleted.add(key + (done ? " deleted" : " kept")));
        File directory = new File(map.getDirectory());
        directory.mkdirs();
        Files.write(new File(directory, "a.ogg").toPath(), new byte[] {1});
        map.setFileName("a", "a.ogg");
        map.setDownloaded("a", true);
        map.setStatus("b", CacheItem.Status.QUEUED);
        // Touching a makes b the least recently used, so adding c evicts b and keeps a.
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertFalse(map.hasItem("b"));
        assertTrue(map.hasItem("a"));
        // With a and c held and a now the older, adding d evicts a. Its downloaded a.ogg is
        // deleted, so the listener records only "a deleted".
        map.setStatus("d", CacheItem.Status.QUEUED);
        assertEquals("[a deleted]", deleted.toString());
        assertFalse(new File(directory, "a.ogg").exists());

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setDownloaded("c", true);
        other.setStatus("d", CacheItem.Status.DOWNLOADED);
        other.setStatus("e", CacheItem.Status.STOPPED);
        AudioCacheMap big = new AudioCacheMap(10, null);
        big.setStatus("c", CacheItem.Status.ERROR);
        big.setDownloaded("d", true);
        big.setPosition("d", 7);
        // Merging other into big makes c cached although big had it as ERROR. It keeps big's
        // position 7 for d and takes e over with status STOPPED.
        big.merge(other);
        assertTrue(big.isCached("c"));
        assertEquals(7, big.getItem("d").position);
        assertEquals(CacheItem.Status.STOPPED, big.getStatus("e"));
    }
}
