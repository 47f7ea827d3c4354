/*
 * Runs a background service that owns the current in-memory audio cache map, downloads audio URIs
 * into it, and hands saving, loading and updates of other cache files to separate worker services.
 * Commands arrive through onStartCommand or through direct calls on the bound instance, and
 * results come back as local broadcasts to four inner receivers, which update the map and
 * re-broadcast them under the AudioCache actions. A static registry of maps keyed by cache file
 * name is shared with those workers through registerCache and getCache. A counter of active
 * downloads keeps the service in the foreground until it drops to zero, and at that point a cache
 * changed since its last save is written out.
 */
package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each instance holds one current map (cache, named by currentFileName) and remembers the file
 * being loaded and the file being saved. A repeat request for the name already being loaded or
 * saved is dropped while that request is still tracked.
 */
public class AudioCacheService extends Service implements AdHelper
{
    // Broadcast sender
    LocalBroadcastManager broadcastManager;

    // receive download status
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver field is filled and registered in onCreate only while it is null, and is
     * unregistered and set back to null in onDestroy, so a null field means the receiver is not
     * registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Built lazily by getNotificationBuilder and then reused, so each progress update only changes
     * text and progress on the same builder before building again.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Empty means nothing is queued. After a SAVED, CANCELLED or ERROR for the file being saved,
     * the saver receiver starts loading a non-empty value; startLoading and a matching LOADED
     * clear it.
     */
    private String queuedFileName = ""; // next file to load
    /**
     * Null until onCreate sets it to empty. startLoading sets it, and it is cleared by LOADED for
     * the current file, by CANCELLED, FILE_NOT_FOUND or ERROR carrying this name, and in
     * onDestroy.
     */
    private String loadingFileName;
    /**
     * startSaving refuses a second save of this same name, and the saver receiver reacts only to
     * broadcasts whose FILENAME equals it.
     */
    private String savingFileName;
    /**
     * Raised once per download call by startForegroundNotification and lowered by finishDownload,
     * which clamps it at zero and leaves the foreground when it gets there.
     */
    private int activeDownloads; // number of active downloads
    /**
     * Set only when AudioCacheSaver reports SAVED for savingFileName; it stays zero until then, so
     * any recorded change makes a save due.
     */
    private long lastSaveTime; // time of last save operation
    /**
     * hasChangedSinceSave compares this with lastSaveTime. For example, a status change at 5000 ms
     * after a save at 4000 ms makes a save due, and a SAVED broadcast handled at 6000 ms clears
     * that again.
     */
    private long lastChangeTime; // time of last change that requires saving

    /**
     * Key under which the current map is registered, and the cache name attached to each download.
     * Download broadcasts that carry a different name are handled as belonging to another cache
     * file.
     */
    String currentFileName = ""; // name of the current cache file

    /**
     * Static, so every service instance and every caller of getCache share the same maps. It stays
     * null until the first registerCache call creates it as a ConcurrentHashMap, and getCache
     * treats null as no entry.
     */
    private static Map<String, AudioCacheMap> caches; // registry of in-memory caches by file name

    /**
     * Obtained in onCreate; progress updates are posted under the foreground notification's id, so
     * they replace that notification's content.
     */
    private NotificationManager notificationManager;

    /**
     * Installed on every map this service adopts; it turns the map's report of a file deletion
     * into a DELETED broadcast, or into an ERROR broadcast naming the path when deletion failed.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleted(String fileName, String path, boolean delete)
        {
            if (delete)
            { // file deleted
                broadcastDeleted(fileName, path);
            } else
            { // error deleting file
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created at construction with getDefaultCacheSize(). onCreate replaces it only if it is null
     * or the shared EMPTY map, and onDestroy detaches its listeners and sets the field to null.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener); // the current cache file's audio items

    /**
     * Optional second listener; when it is non-null, every status change is passed on to it after
     * the local broadcast has been sent.
     */
    private AdHelper.StatusListener externalListener;
    /**
     * Attached as the statusListener of each map this service adopts. Every status change stamps
     * lastChangeTime, so the next saveIfChanged writes the cache out.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.Status state)
        {
            lastChangeTime = System.currentTimeMillis(); // mark last changed
            broadcastStatus(fileName, state);
            if (externalListener != null)
                externalListener.onStatusChanged(fileName, state); // pass on to listener
        }
    };

    /**
     * Size argument used for every AudioCacheMap this service creates; being static and
     * package-private, it can be called without an instance.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * URLs whose download this service is tracking until a final result arrives; download returns
     * early for a member. The set is created on the first add and set back to null when its last
     * URL is removed, so null means none are pending.
     */
    private Set<String> pendingUrls; // list of URLs that have been queued for download

    /**
     * Every call raises the counter, even when the service is already in the foreground. Each call
     * must be matched by one finishDownload, otherwise the count stays above zero and
     * stopForeground is not reached.
     */
    private void startForegroundNotification(Notification notice)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notice); // start foreground service
    }

    // start service to update cache items with downloaded path for non-current files
    private void startUpdater(String fileName, String uri, String path, Intent intent)
    {
        // A missing cache name, URI or path drops the update without any broadcast, and neither
        // the counter nor the pending set is touched here.
        if (fileName == null || fileName.isEmpty())
            return;
        if (uri == null || uri.isEmpty())
            return;
        if (path == null || path.isEmpty())
            return;
        // Extras of the original download broadcast are copied first, so AUTOPLAY and
        // AUTOPLAY_INTENT travel with the update request; the three puts after it then override
        // any extras of the same name.
        Intent update = new Intent("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null)
            update.putExtras(intent.getExtras());
        update.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", fileName);
        update.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", uri);
        update.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", path);
        // startForegroundService lets the updater start while the app is in the background on
        // Android 8 and later, and obliges it to call startForeground itself.
        ContextCompat.startForegroundService(this, update);
    }

    // register a cache with the service so it can be used and updated if downloading occurs for the same file
    public static void registerCache(String fileName, AudioCacheMap cache)
    {
        // A null or empty name is ignored, so nothing is ever stored under an empty key.
        if (fileName == null || fileName.length() <= 0)
            return;
        if (caches == null) // lazy initialize
            caches = new ConcurrentHashMap<>();
        // Passing a null cache unregisters the name; a non-null cache replaces any map already
        // registered under that name.
        if (cache != null)
            caches.put(fileName, cache); // register
        else
            caches.remove(fileName); // unregister
    }

    // check if a file is marked as not found
    static boolean isNotFound(Context context, String fileName)
    {
        boolean notFound = false;
        // fileName must be non-null, because its length is read before anything else; an empty
        // name is reported as found without reading preferences.
        if (fileName.length() <= 0)
            return false;
        // Reads the same private preferences file, named after this class, that markNotFound
        // writes, under the key notfound_ followed by the file name; an absent key reads as false.
        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (prefs != null)
            notFound = prefs.getBoolean("notfound_" + fileName, false);
        return notFound;
    }

    private void startSaving(String fileName, AudioCacheMap cache)
    {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (cache == null)
            return;
        // Only the save currently tracked is compared. A different name starts another save, and
        // savingFileName then tracks only the newer one.
        if (fileName.equals(savingFileName)) // already saving
            return;
        // The intent carries only the file name; the map is put into the static registry first, so
        // it can be looked up by that name through getCache.
        Intent saver = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cache);
        saver.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, saver);
    }

    public static AudioCacheMap getCache(String fileName)
    {
        // Returns null for a null or empty name, before the first registration, or when nothing is
        // registered under the name.
        if (fileName != null && fileName.length() > 0 && caches != null)
            return caches.get(fileName);
        return null;
    }

    // mark a file as not found
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName == null || fileName.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so isNotFound sees the flag immediately.
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    // replaces the current cache with the loaded cache, merging the current cache's items into it
    private boolean mergeCache(String newFileName)
    {
        // Returns false for an empty name or for the current file's own name, leaving the current
        // map untouched.
        if (newFileName == null || newFileName.length() <= 0)
            return false;
        if (newFileName.equals(currentFileName))
            return false;
        // Only a map already registered under newFileName can be merged; when nothing is
        // registered the method returns false and changes nothing.
        AudioCacheMap newCache = AudioCacheService.getCache(newFileName);
        if (newCache == null)
            return false;
        // Listeners move to the loaded map before it becomes current, so its later status changes
        // stamp lastChangeTime and are broadcast.
        newCache.deleteListener = deleteListener;
        newCache.statusListener = statusListener;
        // merge is called on the loaded map with the current map as its argument, so the current
        // items are folded into the loaded one; the step is skipped when both are the same object.
        if (newCache != cache)
        { // merge the current cache into newCache
            if (cache != null)
                newCache.merge(cache);
        }
        cache = newCache;
        // The merged map now takes over the current file name in the registry, replacing the
        // previous current map there.
        registerCache(currentFileName, cache);
        // getFileStreamPath resolves the name inside the app's private files directory; a file
        // found there is deleted in the background and the outcome is ignored.
        File file = this.getFileStreamPath(newFileName);
        String path = file.getAbsolutePath(); // path to file
        if (file.exists())
        { // delete saved file
            new FileDeleter(new FileDeleter.DeleteCallback()
            {
                @Override
                public void onDeleteComplete(boolean deleted) { }
            }).execute(new String[] { path });
        }
        // The name is flagged as not found and then unregistered, so hasCache still reports it
        // while getCache returns null for it.
        markNotFound(this, newFileName); // mark cache as file not found
        if (caches != null)
            caches.remove(newFileName); // unregister the merged cache file name
        return true;
    }

    // check if cache has changed since last save
    private boolean hasChangedSinceSave()
    {
        // A strict comparison: a change and a save stamped in the same millisecond count as saved.
        return lastChangeTime > lastSaveTime;
    }

    // save cache if it has changed
    private void saveIfChanged()
    {
        if (hasChangedSinceSave())
        {
            // Saves under currentFileName, which is empty until selectCache runs; startSaving
            // ignores an empty name.
            startSaving(currentFileName, cache);
        }
    }

    /**
     * These item setters forward to the current map and do nothing while cache is null, as it is
     * after onDestroy.
     */
    public final void updateProgress(String uri, int progress)
    {
        if (cache != null)
            cache.setProgress(uri, progress);
    }

    public final void updateProgressState(String uri, int progress, CacheItem.Status cacheState)
    {
        if (cache != null)
            cache.setProgressState(uri, progress, cacheState);
    }

    public final void setItemStatus(String uri, CacheItem.Status state)
    {
        if (cache != null)
            cache.setStatus(uri, state);
    }

    /**
     * The flag passed here is the item's downloaded flag in the map.
     */
    public final void setItemFlag(String uri, boolean flag)
    {
        if (cache != null)
            cache.setDownloaded(uri, flag);
    }

    // get notification builder singleton instance
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // Uses the channel audio_cache, which onCreate creates on Android 8 and later. The
            // notification is ongoing and alerts only once, so repeated progress updates replace
            // it silently.
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A new ServiceBinder is built around this instance on every bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8. This one has low importance, is hidden
        // on the lock screen, and has no badge, lights or vibration; it must exist before
        // startForeground posts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = this.getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // The field initialiser normally supplies a map already; a new one is built only when it
        // is null or the shared EMPTY map, and the status listener is attached in both cases.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        cache.statusListener = statusListener;
        if (downloaderReceiver == null)
        {
            // The filter is registered with the local manager, so only broadcasts sent in this
            // process through LocalBroadcastManager reach the receiver.
            IntentFilter filter = new IntentFilter("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Reset together with the registration, so no save is treated as in progress when the
            // receiver starts listening.
            savingFileName = "";
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Reset together with the registration, so no load is treated as in progress when the
            // receiver starts listening.
            loadingFileName = "";
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            // Receivers are removed before the final save below, so a SAVED broadcast for that
            // save cannot reach this instance and lastSaveTime is not advanced by it.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the tracked save here lets the final saveIfChanged start a save even when
            // one for the same name was already running.
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while the map still has its listeners; only afterwards are they cleared and the
        // field set to null, so a map left in the static registry keeps no reference to this
        // service's listeners.
        saveIfChanged(); // save audio cache if necessary
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Both the intent and its action must be non-null. START and SET_ITEM are accepted and do
        // nothing beyond starting the service.
        String action = intent.getAction();
        if (action.equals("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START"))
        {
        } else if (action.equals("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE"))
        { // save cache to disk
            // A missing or empty FILENAME falls back to currentFileName when that is set; with
            // neither, saveCache receives the null or empty name and startSaving ignores it.
            String fileName = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves unconditionally; with
            // it set, the save starts only while hasChangedSinceSave holds.
            if (!intent.getBooleanExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
                saveCache(fileName);
        } else if (action.equals("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE"))
        { // load cache from disk
            String fileName = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // The same fallback to currentFileName applies; startLoading does nothing for an empty
            // name or one already being loaded.
            startLoading(fileName);
        } else if (action.equals("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM"))
        {
        } else if (action.equals("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD"))
        {
            String uri = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
            PendingIntent pending = intent.getParcelableExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; callers learn the outcome only through the broadcasts
            // that download and the receivers send.
            download(uri, overwrite, autoplay, pending);
        } else if (action.equals("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // had unbound.
        return true; // receives rebind()
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    // start loading a cache map file
    final void startLoading(String fileName)
    {
        if (fileName == null || fileName.length() <= 0)
            return;
        // Dropped only when this exact name is loading. A different name replaces loadingFileName,
        // so later broadcasts for the earlier name no longer match it.
        if (fileName.equals(loadingFileName)) // already loading
            return;
        Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        loadingFileName = fileName;
        // Plain startService, whereas the saver and the updater are started with
        // startForegroundService.
        this.startService(loader);
        // A direct load of the queued name removes it from the queue, so the saver receiver does
        // not load it a second time.
        if (fileName.equals(queuedFileName))
            queuedFileName = ""; // cancel queued loading
    }

    /**
     * Makes fileName the current cache. An unregistered name gets a fresh map that is registered
     * at once and filled by a background load; when LOADED arrives for this name, the loader
     * receiver calls back here with retainPending true. A registered map is adopted as is, and
     * with retainPending the outgoing map's items are merged into it first when the two differ.
     */
    final void selectCache(String fileName, boolean retainPending)
    {
        AudioCacheMap newCache = AudioCacheService.getCache(fileName);
        if (newCache == null)
        { // create a new cache
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            AudioCacheService.registerCache(fileName, cache);
            startLoading(fileName); // load a cache map file
        } else
        { // use existing cache
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (retainPending)
            { // merge the current cache into the existing cache
                if (cache != null && newCache != cache)
                    newCache.merge(cache);
            }
            cache = newCache;
        }
        // Set on both paths after the map changes, so a later LOADED broadcast for this name is
        // recognised as belonging to the current file.
        currentFileName = fileName;
    }

    private void addPendingUrl(String url)
    {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        // Adding a URL that is already present leaves the set unchanged, so each URL is tracked
        // only once.
        pendingUrls.add(url);
    }

    private void removePendingUrl(String url)
    {
        if (pendingUrls != null)
        {
            pendingUrls.remove(url);
            // Dropping the empty set keeps null as the single meaning of none for isPending and
            // addPendingUrl.
            if (pendingUrls.isEmpty())
                pendingUrls = null;
        }
    }

    final boolean isPending(String url)
    {
        // Returns false for a null URL or when nothing is pending.
        if (pendingUrls == null)
            return false;
        if (url == null)
            return false;
        return pendingUrls.contains(url);
    }

    /**
     * Counterpart to startForegroundNotification. Example: two downloads raise the count to 2; the
     * first finish leaves 1 and the service stays in the foreground, the second brings it to 0,
     * which saves a changed cache and removes the notification.
     */
    private void finishDownload()
    {
        activeDownloads--; // decrement number of active downloads
        if (activeDownloads <= 0)
        { // no active downloads
            activeDownloads = 0;
            saveIfChanged(); // save audio cache if necessary
            stopForeground(true); // stop foreground service
        }
    }

    public final boolean enqueueDownload(String uri)
    {
        // A plain download with no overwrite and no autoplay; it returns true when the URL is
        // already pending, already cached with its file present, or started.
        return download(uri, false, false, null);
    }

    /**
     * A URL already pending returns true without touching the counter. Past that check, the
     * counter is raised before any other test, and lowered again when no download starts: when
     * the file turns out to be cached, and for a null cache, an empty URI, or unavailable storage,
     * which return false.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
    {
        if (isPending(uri))
            return true; // already downloading
        // The notification text is reset to empty for each call before the service enters the
        // foreground, and every return path below either leaves the count raised for a started
        // download or calls finishDownload.
        Notification notice = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(notice); // start foreground service
        if (cache != null && uri != null && uri.length() > 0)
        {
            // With overwrite set, the cached copy is ignored; without it, a cached item whose file
            // is missing on disk still falls through to a fresh download.
            if (!overwrite && cache.isCached(uri))
            { // already in cache
                String path = cache.getPath(uri);
                if (new File(path).exists())
                { // file exists
                    // The item becomes READY and an ALREADY_IN_CACHE broadcast is sent before the
                    // counter is released, since no download runs.
                    cache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path); // already in cache
                    finishDownload();
                    return true;
                }
            }
            if (CacheSettings.isStorageAvailable())
            {
                // The item is marked QUEUED and given a generated file name before the intent is
                // built, so getPath below returns the path under that new name.
                cache.setStatus(uri, CacheItem.Status.QUEUED); // queued for download
                // The result of mkdirs is ignored, so an already existing directory does not stop
                // the download.
                new File(cache.getDirectory()).mkdirs(); // create cache directory
                String key = cache.generateFileName(uri);
                cache.setFileName(uri, key);
                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
                download.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", cache.getPath(uri));
                download.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache it was started for; FileDownloaderReceiver
                // compares this name on return to decide whether the result belongs to the current
                // map or goes through the updater.
                download.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFileName);
                download.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null)
                    download.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                download.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
                ArrayList<String> mimetypes = new ArrayList<String>();
                mimetypes.add("text/html");
                download.putStringArrayListExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);
                this.startService(download); // download file
                // The URL becomes pending only after the downloader has been started; the count
                // stays raised until a DOWNLOADED, CANCELLED or ERROR for it, or an updater
                // result, calls finishDownload.
                addPendingUrl(uri); // add URL to list of pending downloads
                return true;
            }
        }
        finishDownload();
        return false;
    }

    /**
     * Returns true whenever the URI is cached, even when its path is empty and nothing is done,
     * and before the background deletion finishes; the outcome follows later as a DELETED or ERROR
     * broadcast.
     */
    public final boolean deleteCachedFile(final String uri)
    {
        if (cache == null)
            return false;
        if (uri == null || uri.length() <= 0)
            return false;
        if (!CacheSettings.isStorageAvailable())
            return false;
        if (cache.isCached(uri))
        { // file is in cache
            final String path = cache.getPath(uri);
            if (path != null && path.length() > 0)
            { // file has path
                if (new File(path).exists())
                { // file exists
                    // The callback runs after the deletion and reads the cache field at that time,
                    // not the map that was current when deletion began.
                    new FileDeleter(new FileDeleter.DeleteCallback()
                    {
                        @Override
                        public void onDeleteComplete(boolean deleted)
                        {
                            if (deleted)
                            { // file deleted
                                cache.setDownloaded(uri, false);
                                cache.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            } else
                            { // error deleting
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(new String[] { path });
                } else
                { // file doesn't exist (was deleted?)
                    // A file already gone from disk gets the same item update, but no DELETED
                    // broadcast is sent.
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true; // file being deleted
        }
        return false;
    }

    /**
     * These read accessors fall back to an empty string, CacheItem.empty() or false while cache is
     * null.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    public final boolean isDownloading(String uri) {
        return cache != null ? cache.isDownloading(uri) : false;
    }

    public final boolean isCached(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    public final boolean hasItem(String uri) {
        return cache != null && cache.hasItem(uri);
    }

    public final void setItemPosition(String uri, int position) {
        if (cache != null)
            cache.setPosition(uri, position);
    }

    // check if a cache file is registered, or was merged or found missing before
    static boolean hasCache(AudioCacheService service, String fileName)
    {
        // When nothing is registered under the name, fileName must be non-null, because isNotFound
        // reads its length.
        return getCache(fileName) != null || isNotFound(service, fileName);
    }

    public final String getItemPath(String uri) {
        return cache != null ? cache.getPath(uri) : "";
    }

    public final String getItemFileName(String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    /**
     * Returns the part after the last forward slash, or after the last backslash when there is no
     * forward slash; text with neither is returned whole. Example: /data/cache/a1.mp3 gives
     * a1.mp3, and null gives an empty string.
     */
    private static String getFileName(String uri)
    {
        if (uri == null)
            return "";
        int pos = uri.lastIndexOf('/');
        if (pos < 0)
            pos = uri.lastIndexOf('\\');
        if (pos >= 0)
            uri = uri.substring(pos + 1);
        return uri;
    }

    // broadcast STATUS
    private void broadcastStatus(String spec, CacheItem.Status state)
    {
        // state must be non-null, since its enum name is sent as STATUS; FILE carries whatever
        // name the map reported with the change.
        Intent notice = new Intent();
        notice.setAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", state.name());
        notice.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", spec);
        broadcastManager.sendBroadcast(notice);
    }

    // broadcast error without additional information
    final void broadcastError()
    {
        // Sends ERROR with an empty FILE and no ERROR_MESSAGE, so receivers can tell it apart from
        // broadcastErrorMessage only by the missing message.
        Intent notice = new Intent();
        notice.setAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
        broadcastManager.sendBroadcast(notice);
    }

    // broadcast error message
    final void broadcastErrorMessage(String uri, String message)
    {
        Intent notice = new Intent();
        notice.setAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
        notice.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", uri);
        broadcastManager.sendBroadcast(notice);
    }

    // broadcast DELETED
    final void broadcastDeleted(String uri, String path)
    {
        // DELETED, ALREADY_IN_CACHE and DOWNLOADED all carry FROM_URI and TO_PATH and differ only
        // in their action.
        Intent notice = new Intent();
        notice.setAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        notice.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(notice);
    }

    // broadcast ALREADY_IN_CACHE
    private void broadcastAlreadyInCache(String uri, String path)
    {
        Intent notice = new Intent();
        notice.setAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        notice.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(notice);
    }

    // broadcast DOWNLOADED
    final void broadcastDownloaded(String uri, String path)
    {
        Intent notice = new Intent();
        notice.setAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
        notice.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(notice);
    }

    // broadcast LOADED
    final void broadcastLoaded(String fileName)
    {
        Intent notice = new Intent();
        notice.setAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(notice);
    }

    // broadcast CANCELLED
    final void broadcastCancelled(String fileName)
    {
        // Sent for both a cancelled save and a cancelled load, with no extra that tells the two
        // apart.
        Intent notice = new Intent();
        notice.setAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(notice);
    }

    final void saveCache(String fileName)
    {
        // Saves the current map under the given name, which need not be currentFileName.
        startSaving(fileName, cache);
    }

    /**
     * Handles the downloader's five actions. A broadcast is acted on when its AUDIO_CACHE_FILENAME
     * equals currentFileName or the current map says the URI is downloading; a DOWNLOADED for any
     * other cache file is also handed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isCurrentCache = false;
            String cacheFileName = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            // A download started before a cache switch carries the old name, so it is not current
            // even when the same URI exists in the new map.
            if (cacheFileName != null && cacheFileName.equals(currentFileName))
                isCurrentCache = true;
            if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action))
            { // downloading status
                String uri = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                { // URI given
                    // cache must be non-null here. Re-adding a URL that is already pending changes
                    // nothing, so a repeated DOWNLOADING only refreshes the status and the
                    // broadcast.
                    if (isCurrentCache || cache.isDownloading(uri))
                    { // downloading active cache file
                        String path = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        addPendingUrl(uri); // add URL to list of pending downloads
                        Intent notice = new Intent();
                        notice.setAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
                        notice.addCategory(Intent.CATEGORY_DEFAULT);
                        notice.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
                        notice.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(notice);
                    }
                }
            }
            if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action))
            { // downloaded
                String uri = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"); // url of download
                if (uri != null && uri.length() > 0)
                { // URI given
                    if (isCurrentCache || cache.isDownloading(uri))
                    { // for active cache file
                        String path = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        // The pending intent is sent only when AUTOPLAY was set; a
                        // CanceledException is ignored and the download result is still handled.
                        if (intent.getBooleanExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false))
                        {
                            PendingIntent pending = intent.getParcelableExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            if (pending != null)
                            { // send autoplay intent
                                try
                                {
                                    pending.send();
                                } catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }
                        // finishDownload runs for the current cache, or for another cache's
                        // download still pending here; the pending check is made before
                        // removePendingUrl clears it. Example: a download started for cache a and
                        // finishing after a switch to b is not current but still pending, so it
                        // lowers the counter.
                        boolean finished = isCurrentCache; // current cache
                        if (!isCurrentCache && isPending(uri))
                        {
                            finished = true; // pending download from other cache
                        }
                        removePendingUrl(uri);
                        broadcastDownloaded(uri, path); // file downloaded
                        if (finished)
                            finishDownload();
                    }
                    if (!isCurrentCache)
                    { // downloaded by other cache
                        String path = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        // The original broadcast is passed along with the cache file name, URI and
                        // path; the updater's reply goes to AudioCacheUpdaterReceiver.
                        startUpdater(cacheFileName, uri, path, intent); // update cache item
                    }
                }
            }
            if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action))
            { // progress
                String uri = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"); // url of download
                if (uri != null && uri.length() > 0)
                { // URI received
                    if (isCurrentCache || cache.isDownloading(uri))
                    { // downloading active cache file
                        // Both byte counts default to 0 when absent; the notification text is the
                        // downloaded file's name taken from TO_PATH by getFileName.
                        long progress = intent.getLongExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        String title = getFileName(path);
                        Notification notice = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) size, (int) progress, false)
                                .build();
                        // Posting under the foreground notification's id replaces the content of
                        // that same notification.
                        notificationManager.notify(R.id.audio_download_notification, notice);
                    }
                }
            }
            if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action))
            { // download cancelled
                String uri = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"); // url of download
                if (uri != null && uri.length() > 0)
                {
                    if (isCurrentCache || cache.isDownloading(uri))
                    { // downloading active cache file
                        // The status is set whenever the URI passes the ownership test above, but
                        // the counter is lowered only for the current cache or a pending URI.
                        cache.setStatus(uri, CacheItem.Status.CANCELLED);
                        if (isCurrentCache || isPending(uri))
                        { // for active current file or other cached file
                            removePendingUrl(uri);
                            finishDownload();
                        }
                    }
                }
            }
            if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action))
            { // download error
                String uri = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"); // url of download
                if (uri != null && uri.length() > 0)
                {
                    if (isCurrentCache || cache.isDownloading(uri))
                    { // downloading active cache file
                        cache.setStatus(uri, CacheItem.Status.ERROR);
                        // A non-empty ERROR_MESSAGE is forwarded with the URI as FILE; otherwise
                        // the bare broadcastError form is sent with an empty FILE.
                        String error = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0)
                        { // broadcast error message
                            Intent notice = new Intent();
                            notice.setAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
                            notice.addCategory(Intent.CATEGORY_DEFAULT);
                            notice.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", error);
                            notice.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", uri);
                            broadcastManager.sendBroadcast(notice);
                        }
                        else
                            broadcastError();
                        if (isCurrentCache || isPending(uri))
                        { // for active current file or other cached file
                            removePendingUrl(uri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Only broadcasts whose FILENAME equals savingFileName count. SAVED, CANCELLED and ERROR each
     * clear savingFileName and then start any queued load, so a queued file is read only after the
     * save attempt ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action))
            { // saved
                String fileName = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                { // cache saved
                    // Only a successful save advances lastSaveTime; after CANCELLED or ERROR,
                    // hasChangedSinceSave stays true and a later saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent notice = new Intent();
                    notice.setAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
                    notice.addCategory(Intent.CATEGORY_DEFAULT);
                    notice.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(notice);
                    savingFileName = "";
                    // start loading the queued cache map file, if any
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            { // cancelled
                String fileName = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                { // saved map cancelled
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action))
            { // error
                String fileName = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                { // save error
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE folds the current map into the loaded one through mergeCache. A
     * plain LOADED is acted on only when it names the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action))
            { // loaded
                String fileName = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    if (intent.getBooleanExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false))
                    { // merge and delete
                        if (mergeCache(fileName))
                        { // merged and deleted
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName))
                    { // matches new current cache
                        // retainPending true merges the items of the map in use, such as downloads
                        // queued while the file was loading, into the loaded map whenever the two
                        // differ.
                        selectCache(fileName, true);
                        if (fileName.equals(queuedFileName))
                        { // no longer queued
                            queuedFileName = "";
                        }
                        // The load is stamped as a change, so the next saveIfChanged writes the
                        // merged state back to disk.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = ""; // no longer loading
                    }
                }
            }
            if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            { // cancelled
                String fileName = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                { // the active load cancelled
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (intent.getBooleanExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false))
                { // mark as not found
                    markNotFound(AudioCacheService.this, fileName);
                } else
                {
                    if (fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action))
            { // IO error reading cache file
                String fileName = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // A read error in merge mode is dropped without any broadcast and leaves the
                // not-found flag unset.
                if (intent.getBooleanExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false))
                {
                } else
                {
                    if (fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives results from AudioCacheUpdater for downloads that finished for a non-current cache.
     * SAVED announces DOWNLOADED and, while the URI is still pending, releases it and the counter;
     * CANCELLED and ERROR only release a pending URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        // handle broadcasts from AudioCacheUpdater
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String uri = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                // A missing KEY drops the whole broadcast before any autoplay intent is sent.
                if (uri == null || uri.length() <= 0)
                    return;
                String path = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
                if (intent.getBooleanExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false))
                {
                    PendingIntent pending = intent.getParcelableExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                    if (pending != null)
                    {
                        try
                        {
                            pending.send();
                        } catch (PendingIntent.CanceledException ce)
                        {
                        }
                    }
                }
                // A URI already released, for example by FileDownloaderReceiver when the
                // DOWNLOADED broadcast found it pending, is announced as DOWNLOADED again without
                // touching the counter.
                if (isPending(uri))
                { // pending download finished
                    removePendingUrl(uri);
                    broadcastDownloaded(uri, path); // file downloaded
                    finishDownload();
                } else
                { // already downloaded
                    broadcastDownloaded(uri, path); // file downloaded
                }
            } else if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            { // cancelled
                String uri = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (uri != null && uri.length() > 0)
                { // end the pending download
                    if (isPending(uri))
                    {
                        removePendingUrl(uri);
                        finishDownload();
                    }
                }
            } else if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action))
            { // error
                String uri = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (uri != null && uri.length() > 0)
                { // end the pending download
                    if (isPending(uri))
                    {
                        removePendingUrl(uri);
                        finishDownload();
                    }
                }
            }
        }
    }
}
