package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio531245_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist is shared by all instances and outlives a single service run within
     * the process.
     */
    private static Playlist currentPlaylist = null;
    /**
     * loader, expander, status and cancelled are volatile because onStartCommand and onDestroy
     * write them on the main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled = false;

    /**
     * Creates the service and names its worker thread.
     */
    public Audio531245_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio531245_PlaylistManager");
    }

    /**
     * Creates an intent to start this service in LOAD mode
     *
     * @param context Application context
     * @param filename Filename for the playlist JSON
     * */
    static Intent createLoadIntent(Context context, String filename) {
        // Action strings begin with getPrefix(), but extra keys use a different prefix. Senders
        // and receivers must use each key exactly as written here.
        Intent intent = new Intent("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.action.LOAD", null, context, Audio531245_PlaylistManager.class);
        //Name of asset file
        intent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", filename);
        //No expiration
        intent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Loads a playlist and hands it to the AudioService.
     *
     * @param filename Filename of the playlist JSON
     * @param maxAge   Maximum age of the playlist in milliseconds, 0 for no limit
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                long now = System.currentTimeMillis();
                //Load the playlist JSON
                loader.load(this, filename);

                // A failed load sets ERROR_LOADING. A cancelled one returns null without changing
                // status, and the caller sets CANCELLED_LOADING.
                if (
                    (loader.isCancelled() || (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED))
                ) {
                    //Playlist was cancelled or failed
                    if (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // now is read before load(), so time spent loading is not counted toward the age.
                // A negative age means the timestamp lies after now and is treated as stale.
                // Example: maxAge 86,400,000 and age 90,000,000 gives STALE.
                long age = now - loader.timestamp;
                if (
                    (maxAge > 0) &&
                    (
                            (age < 0) ||
                            (age > maxAge)
                    )
                ) {
                    //Playlist is too old to use
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                //Create playlist from the loaded data
                playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);

                //Hand the playlist to the AudioService
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Gets the status of the playlist manager from the shared preferences
     *
     * @return PlaylistStatus value
     * */
    static PlaylistStatus getStatus(ContextWrapper context) {
        //Default is unknown status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The status lives in SharedPreferences so other components can query it through these
        // static methods without a service instance. The file name must match putStatus.
        final SharedPreferences sharedPrefs = context.getSharedPreferences("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager", MODE_PRIVATE);

        if (
            (sharedPrefs != null) &&
            sharedPrefs.contains("STATUS")
        ) {
            //get the key value
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Gets the prefix of this service's names
     *
     * @return Prefix string
     * */
    public static String getPrefix() {
        return "com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.";
    }

    /**
     * Sets the current playlist
     *
     * @param playlist Playlist to set current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to a JSON file
     *
     * @param playlist Playlist to save
     * @param filename Filename of new JSON playlist
     * */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if (
            (playlist != null) &&
            (filename != null) &&
            (!"".equals(filename))
        ) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error path below. Only IOException reaches it; other
                // exceptions propagate.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status in memory and the shared preferences
     *
     * @param status PlaylistStatus
     * */
    private void setStatus(PlaylistStatus status) {
        // broadcastError reads the in-memory status, so setStatus must run before each
        // broadcastError call.
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * Broadcasts a message that the playlist is saved
     *
     * @param filename Filename of new JSON playlist
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts a preference value into the sharedpreferences
     *
     * @param key   Name of the value
     * @param value Status of the playlist manager
     */
    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences sharedPrefs = getSharedPreferences("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                //Commit it
                editor.putString(key, value.name());
                // commit() writes synchronously, so a getStatus call right after this sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a playlist loading error.
     *
     * @param filename   Playlist filename
     * @param playlistId Id of the playlist that wasn't loaded or expanded
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the static current playlist
     *
     * @return Shared playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks if the playlist is being expanded
     *
     * @return True if the playlist is being expanded
     * */
    static boolean isExpanding(ContextWrapper context) {
        //Check the status to see if expanding a playlist
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the playlist is being loaded
     *
     * @return True if the playlist is being loaded
     * */
    static boolean isLoading(ContextWrapper context) {
        //Check the status to see if loading a playlist
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here, and also as saving in isSaving.
        return (
                (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING)
        );
    }

    /**
     * Checks if the playlist is being saved
     *
     * @return True if the playlist is being saved
     * */
    static boolean isSaving(ContextWrapper context) {
        //Check the status to see if saving a playlist
        PlaylistStatus status = getStatus(context);
        return (
                (status == PlaylistStatus.SAVING) ||
                        (status == PlaylistStatus.EXPANDING)
        );
    }

    /**
     * Called by the system when the service is first created.  Do not call this
     * method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this manager, so they can only be sent after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Notifies the service that it's no longer used and is being disposed of
     * */
    @Override
    public void onDestroy() {
        //If we're not saving...
        if (
            (status != PlaylistStatus.SAVING) &&
            (loader != null)
        ) {
            //Cancel a loading JSON
            if (
                (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING) ||
                (loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)
            ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (
            (expander != null) &&
            (
                    (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||
                    (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)
            )
        ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles intents of various actions
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.action.LOAD".equals(action)) {
                //Load the playlist from the JSON file
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME");
                // If the extra is absent, playlists older than one day are treated as stale:
                // 24*60*60*1000 = 86,400,000 ms, which fits in an int. createLoadIntent sends 0L,
                // which disables the age check.
                final long maxAge = intent.getLongExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);

                if (
                        (filename == null) ||
                        ("".equals(filename))
                ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancel flag from any of the three sources wins over the load result. The error
                // broadcast is sent even if a playlist was returned.
                if (
                    cancelled ||
                    (
                        (loader != null) &&
                        loader.isCancelled()
                    ) ||
                    (
                        (expander != null) &&
                        expander.isCancelled()
                    )
                ) {
                    //Loading was cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is assigned before the broadcast is sent, so receivers
                    // that call getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.action.EXPAND".equals(action)) {
                //Expand the current playlist with tracks from resources
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so a concurrent setCurrentPlaylist cannot change
                // which playlist is expanded here.
                final Playlist current = currentPlaylist;
                Playlist playlist = null;

                if (current != null) {
                    final String loopPlaylistId = current.id;
                    // A missing resource id extra gives 0, and Resources.getStringArray(0) throws
                    // Resources.NotFoundException.
                    final int loopFileResId = intent.getIntExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int loopTitlesResId = intent.getIntExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int loopDescriptionsResId = intent.getIntExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int loopTrackTypesResId = intent.getIntExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;

                    // A null filename still sets the flag, because "".equals(null) is false.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (
                        !"".equals(filename) &&
                        intent.getBooleanExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                    ) {
                        //Save playlist to filename after expanding
                        saveAfterExpanding = true;
                    }

                    if (cancelled) {
                        //Expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(current.id, current.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(loopFileResId);
                                String[] fileTitles = resources.getStringArray(loopTitlesResId);
                                String[] fileDescriptions = resources.getStringArray(loopDescriptionsResId);
                                String[] fileTrackTypes = resources.getStringArray(loopTrackTypesResId);
                                expander.description = current.description;
                                expander.category = current.category;
                                expander.version = current.version;
                                expander.imageName = current.imageName;
                                playlist = expander.addTracks(files, fileTitles, fileDescriptions, fileTrackTypes).build();
                            }
                        }

                    }

                    if (
                            (expander != null) &&
                            expander.isCancelled()
                    ) {
                        //Expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loopPlaylistId);
                        return;
                    }


                    if (playlist != null) {
                        //Playlist was expanded
                        setStatus(PlaylistStatus.EXPANDED);

                        //Hand the old playlist to the AudioService
                        AudioService.onPlaylistExpanded(current);

                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);

                        // The save runs only after EXPANDED is set and PLAYLIST_EXPANDED is sent,
                        // so listeners see expansion before SAVING or SAVED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loopPlaylistId);
                    }

                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.action.SAVE".equals(action)) {
                //Save current playlist
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            //CANCEL is handled in onStartCommand
        }
    }

    /**
     * CANCEL is caught here, on the main thread, because onHandleIntent runs one intent at a time
     * on the worker thread. A queued CANCEL would only run after the load or expand it is meant to
     * stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.action.CANCEL".equals(action)) {
                //Cancel loading of the playlist
                cancelled = true;
                //Cancel a loading JSON
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() lets the service end once the queue drains, and onDestroy then
                // cancels any loader or expander still pending or running.
                stopSelf();
            }
        }

        // super still queues every intent, CANCEL included. onHandleIntent has no CANCEL branch,
        // so that queued copy does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
