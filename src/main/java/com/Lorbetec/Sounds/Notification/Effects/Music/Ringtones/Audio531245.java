/*
 * Shows a playlist of audio tracks with playback controls, and lets the user make any track the
 * phone's ringtone, notification or alarm sound. A short playlist is built straight from four
 * parallel resource arrays. An expandable one is requested from the playlist manager service,
 * which answers with local broadcasts that PlaylistManagerReceiver turns into a new `playlist`.
 * onStart binds the player and cache services and registers the receivers, and onStop undoes all
 * of it, so the service fields and receiver fields are non-null only between those calls. The
 * shared `playlist` field is handed to the player service through setPlaylist. Auto-start of
 * playback happens in onServiceConnected or in setUpPlaylistView, whichever finds both the list
 * and the service present.
 */
package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for every control button and, through TrackListAdapter, as the
 * listener for row taps and long-press menus. setUpPlaylistView passes this activity to the
 * adapter in both listener roles.
 */
public class Audio531245 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnItemClickListener, TrackListAdapter.OnContextMenuListener {

    private static boolean sSkipInitialSync = true;

    /**
     * Static, so one navigator is shared by every instance; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static AndromoActivity.ActivityNavigator parentNavigator = new AndromoActivity.ActivityNavigator();

    /**
     * Stays -1 until onCreate finds this class in the activity_000_classes array. It is the index
     * passed to ActivityTitles.get when the share text falls back to the activity title.
     */
    int activityIndex = -1;

    /**
     * Background color of the music controls bar, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int controlsColor;

    /**
     * Holds the last text given to setTrackTitle, even when no title view exists yet. Comparing it
     * with the no_track string tells the receivers and refreshPlayerUi whether a real title is
     * showing. It is also saved in the instance bundle and put back on recreation.
     */
    private String statusText;

    /**
     * The same id is given to the list built from resources and to the seed list passed to the
     * playlist manager, so both paths produce lists with one identity.
     */
    private static final String PLAYLIST_ID = "Audio531245/playlist_0";

    /**
     * The file name the playlist manager uses when this activity loads, saves or expands the list,
     * and when it builds the load intent for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio531245_playlist.json";

    /**
     * Keys for the instance-state bundle. onSaveInstanceState writes under these names and
     * onCreate reads under them, so a change to one key has to hold for both methods.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";

    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";

    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";

    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";

    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";

    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    private static final String LAST_ERROR_HTML_KEY = "LastBad7Html";

    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";

    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";

    private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Keys in this activity's own preferences file (getPreferences). saveListPosition writes all
     * three, but restoreListPosition reads back only the list index.
     */
    private static final String LIST_INDEX_PREF_KEY = "listIndex";

    private static final String PLAYER_STATE_PREF_KEY = "playerState";

    private static final String CURRENT_TRACK_PREF_KEY = "currentTrack";

    /**
     * Context menu items carry their action in the group id and the row position in the item id.
     * onCreateContextMenu adds groups 1, 2, 3, 4 and 6, and onContextItemSelected switches on the
     * group to pick the action.
     */
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_MENU_GROUP_ID = 2;
    private static final int ALARM_SOUND_MENU_GROUP_ID = 3;
    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_MENU_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP_ID = 13;
    private static final int PLAY_MENU_GROUP_ID = 14;
    private static final int PLAY_NOTIFICATION_MENU_GROUP_ID = 15;
    private static final int PAUSE_MENU_GROUP_ID = 16;
    private static final int STOP_MENU_GROUP_ID = 17;
    private static final int RESET_POSITION_MENU_GROUP_ID = 18;
    private static final int DELETE_DOWNLOAD_MENU_GROUP_ID = 19;

    /**
     * Each code does two jobs: setSoundWithPermission uses it to choose the sound type, and
     * requestPermissions uses it as the request code. onRequestPermissionsResult maps it back to a
     * RingtoneManager type.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * The list shown in the RecyclerView. It can be null until the playlist manager broadcasts a
     * result. onServiceConnected replaces it with the service's own instance when both describe
     * the same list.
     */
    private Playlist playlist;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Every use checks for null, because
     * clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService playerService;

    /**
     * Each receiver field is non-null only while that receiver is registered with the local
     * broadcast manager. onStart registers a receiver when its field is null, and onStop
     * unregisters it and nulls the field.
     */
    private AudioServiceReceiver playerStateReceiver;

    private AudioCacheService cacheService;

    private AudioCacheListener cacheListener;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * The running reconciliation pass, if any. startCacheSync replaces it and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Found lazily by setTrackTitle. It is nulled in onStop and playTrackAt so the next call looks
     * it up again. refreshPlayerUi also reads a null here as a cue to rewrite the title from the
     * service.
     */
    private TextView trackTitleView;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * The track info dialog's contents are kept in these fields, not in the view. The bundle
     * carries them across recreation, so onPrepareDialog can redraw the dialog after a rotation
     * without fetching again.
     */
    int trackInfoScrollY;

    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The track whose info is being fetched. The context menu sets it before showing the progress
     * dialog, and onPrepareDialog reads it to start the fetch. It is cleared when the fetch
     * finishes, fails or is cancelled. It is saved as a Parcelable so a rotation during a fetch
     * starts the fetch again.
     */
    AudioItem pendingItem;

    /**
     * The fetch in progress for the info dialog; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The value hasNewErrorHtml compares against. It is saved in and restored from the instance
     * bundle.
     */
    volatile String lastErrorHtml;

    private PlayerMode playerMode = PlayerMode.STREAM;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean copyingList = !(playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio531245_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setUpPlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    if (copyingList) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    if (playerService != null && isPlayingThisPlaylist()
                            && playerService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean copyingList = !(playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio531245_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setUpPlaylistView();
                    updateModeIcons();
                    if (copyingList) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusValue = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player service broadcasts to the controls and the list. It ignores every broadcast
     * while the service is bound to another list, or while either the service or the playlist is
     * missing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int seekPosition;
            String text, errorMessage;
            // isPlayingThisPlaylist is false when playerService or playlist is null, so this
            // return also covers the time before binding and before the list arrives.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException for a missing extra, so the service has to send a
                // PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A new track is starting: show its title, show the pause button, stop any
                    // blinking and put the elapsed time back to zero before positions arrive.
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Only a real track title is blanked. When the title already shows the
                        // no_track text it stays, so the line never goes empty after a stop with
                        // no track loaded.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused is the only state that starts the blinker, which flashes the
                        // elapsed time until the next state change stops it.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows show per-track playback state, so the whole list is redrawn on each state
                // change. recyclerView is assumed set, as onCreate assigns it before any receiver
                // is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null between onStop and the next refreshPlayerUi, and position
                // updates are dropped in that window.
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                text = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
                // A non-empty text is still blanked when the service is stopped and a real title
                // is showing, matching the Stopped case. A null or empty text becomes the no_track
                // string. For example, an empty extra while playing shows no_track, and "Song"
                // while stopped over a real title shows "".
                if (text != null && text.length() != 0) {
                    if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
                // Service errors replace the title line; a null message leaves the current title
                // in place.
                errorMessage = intent.getStringExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Checks each track's cache record against files on storage and against the current playback,
     * off the main thread. The Boolean result tells onPostExecute whether any record changed and
     * the list needs a redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set by startCacheSync before execute. doInBackground reads the activity's playlist and
         * service fields through it from the worker thread.
         */
        Audio531245 owner;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean dataChanged = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // Storage counts as usable when mounted either read-write or read-only, since this
                // pass only checks whether cached files exist.
                String storageState = Environment.getExternalStorageState();
                boolean storageMounted = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);

                // Connectivity matters only for putting QUEUED items back into the download queue
                // further down.
                boolean connected = NetworkUtils.isConnected();

                if (owner.playerService != null) {
                    boolean playingThisList = owner.playlist.isSameList(owner.playerService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another list, a placeholder item stands in for the
                    // current item, so no track of this list counts as current.
                    if (playingThisList) {
                        currentItem = owner.playerService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = owner.playlist.size();
                    // isCancelled is checked on every pass, so a cancel from onStop or from a
                    // newer startCacheSync ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack;
                            // Tracks match on URIs run through normalizeUri and compared without
                            // regard to case. A missing URI on either side means the track is not
                            // current.
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                isCurrentTrack = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrentTrack = false;
                            }

                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // Reconciles the downloaded flag with the file. If the flag is set
                                // but storage is gone or the file is missing, the flag is cleared.
                                // If the flag is clear but the status says DOWNLOADED, the flag is
                                // set when the file exists, and otherwise the status falls back to
                                // NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageMounted && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageMounted && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.Status cacheState = cacheItem.status;
                                // QUEUED items are handed back to the download queue only while
                                // online, and only for remote items that are not live streams.
                                if (connected && cacheState == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        owner.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.Status.PLAYING
                                        || cacheState == CacheItem.Status.STREAMING)
                                        && (!playingThisList || !isCurrentTrack)) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current track takes its status live from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused. A stopped service
                            // leaves the status unchanged here.
                            if (playingThisList && isCurrentTrack) {
                                if (owner.playerService.isPlaying()) {
                                    if (owner.playerService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (owner.playerService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageMounted && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            // The Boolean is autoboxed to Object, as the task's result type requires.
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and unboxing never see another
            // type or null.
            // A task cancelled after finishing its loop still skips the redraw.
            if (!isCancelled() && (Boolean) result) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * True while the track info dialog is meant to be open. It is saved in the bundle, and in
     * onCreate it makes the playlist load ask for a maximum age of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;

    /**
     * The saved preference comes first, then the playlist's mode, then the service's, then OFF.
     * getSavedRepeatMode returns null only when getPrefs does, so in practice the preference, or
     * its OFF default, decides.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order of precedence as getRepeatMode. A missing preference yields SEQUENTIAL, so the
     * later fallbacks matter only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored name goes back through valueOf, so a value that is not a ShuffleMode name throws
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stringValue = prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(stringValue);
        }
        return shuffleMode;
    }

    /**
     * True when the refresh spinner was requested before the menu item existed.
     * onCreateOptionsMenu replays it, and the bundle keeps it across recreation.
     */
    private boolean refreshAnimating;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * Whether the list comes from the playlist manager rather than straight from resource arrays.
     * It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day. It is passed as the maximum age of the saved
     * playlist file.
     */
    private static final long MAX_AGE_MILLISECS = 86400000;

    /**
     * The row index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once,
     * by onServiceConnected or by setUpPlaylistView, whichever runs when both list and service
     * exist.
     */
    private int autoPlayTrack = -1;

    /**
     * True only on a fresh launch that did not come from the notification. It asks for track 0 to
     * start once, unless autoPlayTrack names a row.
     */
    private boolean startPlaybackOnLoad;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * The request code picks the sound type for the position stored before the permission prompt.
     * Both pending fields are cleared afterwards whatever the outcome, including for codes passed
     * on to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemPosition = -1;
    }

    /**
     * Write-settings access is a runtime grant only from API 23 (M); before that it is treated as
     * held.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * On return from the write-settings screen, a grant continues to the storage-permission step
     * with the stored type and position. A refusal drops the pending request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent results) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingItemPosition != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingItemPosition);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingItemPosition = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, results);
    }

    /**
     * Set as soon as a bind is issued and cleared on unbind in onStop. Together with
     * serviceConnected it keeps onStart from binding twice while a connection is still pending.
     */
    private boolean bindRequested = false;

    private boolean serviceConnected = false;

    /**
     * Connection to the player service. On connect it refreshes the controls, reconciles the
     * service's list with this one, and may start playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through its own holder, so the result can be null;
            // every following use is guarded.
            ServiceBinder binder = (ServiceBinder)service;
            playerService = (AudioService)binder.service.get();
            serviceConnected = true;

            boolean copyingList;

            refreshPlayerUi();
            // If the service is already paused on this list, the elapsed time starts blinking,
            // just as a Paused broadcast would make it.
            if (playerService != null && isPlayingThisPlaylist()
                    && playerService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && playerService != null) {
                Playlist currentList = playerService.getPlaylist();
                // A service holding a non-empty list keeps it. If that list is the same list as
                // ours, its instance is adopted below so the adapter shows the service's live
                // state. A service with no list, or an empty one, is given ours, and then no copy
                // is needed.
                if (currentList != null && currentList.size() != 0) {
                    copyingList = playlist.isSameList(currentList);
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                    copyingList = false;
                }
                if (copyingList) {
                    playlist = currentList;
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentList);
                    }
                }
                // An explicit AutoPlayTrack index wins over starting at track 0. As in
                // setUpPlaylistView, playback starts only when the service is stopped, or paused on
                // a different list. Both flags are cleared so this happens only once, even if the
                // service reconnects. If playlist is still null because an expand is in progress,
                // setUpPlaylistView does this later.
                boolean mayStart = playerService.isStopped()
                        || playerService.isPaused() && !playlist.isSameList(playerService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                } else if (startPlaybackOnLoad) {
                    if (mayStart) {
                        playTrackAt(0);
                    }
                    startPlaybackOnLoad = false;
                }
            }
            updateModeIcons();
        }

        // Only the flag is cleared; playerService keeps its reference, so later calls still go to
        // the old service object until onDestroy nulls it.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };

    /**
     * True between a cache bind and onStop or a disconnect; it also lets setUpPlaylistView know it
     * can start a sync.
     */
    private boolean cacheBound;

    // Runs the cache sync pass, in place of one still running, so onStop's cancel reaches it.
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Connection to the cache service. On connect it makes the shared cache file the active cache,
     * asks for this activity's own cache file to be merged in, and starts a reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.service.get();
            cacheBound = true;

            final String cacheFilename = "audio_cache.dat";

            if (cacheFilename.length() > 0) {
                if (cacheService.cache != null) {
                    // Three cases. With no cache loaded, the file is selected with false. With a
                    // cache loaded under another non-empty name, that cache is registered and
                    // saved under its name before the switch. With a cache loaded under no name,
                    // the file is selected with true.
                    if (!cacheFilename.equals(cacheService.currentFileName)) {
                        if (cacheService.currentFileName == null
                                || cacheService.currentFileName.length() <= 0) {
                            cacheService.selectCache(cacheFilename, true);
                        } else {
                            AudioCacheService.registerCache(
                                    cacheService.currentFileName, cacheService.cache);
                            cacheService.saveCache(cacheService.currentFileName);
                            cacheService.selectCache(cacheFilename, false);
                        }
                    }
                } else {
                    cacheService.selectCache(cacheFilename, false);
                }
            }

            final String cacheToLoad = "Audio531245_cache.dat";

            // The per-activity cache file is handed to AudioCacheLoader only when no cache by that
            // name is registered and it is not the active file. The loader is asked to merge it
            // and then delete it.
            if (cacheToLoad.length() > 0 && !AudioCacheService.hasCache(cacheService, cacheToLoad)
                    && !cacheToLoad.equals(cacheService.currentFileName)) {
                Intent loadIntent = new Intent(cacheService, AudioCacheLoader.class);
                loadIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",
                        cacheToLoad);
                loadIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", true);
                cacheService.startService(loadIntent);
            }
            // The sync runs even if the playlist is still null, in which case doInBackground does
            // nothing and returns false.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each run flips the elapsed-time label between visible and invisible, so while paused the
     * time flashes at the helper's interval.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The visibility the next blink tick applies. Starting false makes the first tick hide the
     * label.
     */
    private boolean blinkVisible = false;

    /**
     * Posts the first tick after one interval. The running flag keeps a second call from posting
     * another chain of ticks.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Does nothing until the time view has been found. Otherwise it stops the ticks and forces the
     * label visible, so blinking never leaves it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Created with no Looper argument while the activity is being built, so it posts to the main
     * thread. Fetch callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    private SeekBar seekBar;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private int displayRotation = -1;

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * saved state, reads the launch intent and then builds or requests the playlist. Binding and
     * receivers are left to onStart.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio531245_activity_title);
        // Inflating the stub with NO_ID lets the inflated root keep the id it has in its own
        // layout; a null result hides the stub.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them on every state change.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; many methods call recyclerView.getAdapter()
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class by its full name. For example, an array entry "Audio531245" is checked
        // as the package name plus "." plus that entry, and a match stores its index.
        if (activityIndex == -1) {
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = getClass().getName();
            String packageName = getPackageName() + ".";
            for (int i = 0, n = activityClassNames.length; i < n; i++) {
                if (thisClassName.equals(packageName + activityClassNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }
        // A fetch in progress also counts as showing info, so a recreation during a fetch asks for
        // a playlist no older than 0 ms, the same as an open dialog.
        boolean savedShowingTrackInfo = false;
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = savedShowingTrackInfo;
            lastErrorHtml = savedInstanceState.getString(LAST_ERROR_HTML_KEY);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The saved title is applied at once so the controls do not flash the no_track text
            // before the service binds.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A launch from the playback notification must not restart playback, so
            // fromNotification blocks the fresh-launch auto-start below.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Fresh launch from the launcher: no bundle and no notification flag, so true. Rotation: a
        // bundle exists, so false. Launch from the notification: false.
        startPlaybackOnLoad = savedInstanceState == null && !fromNotification;

        // If the manager is already loading, no second request is made; the list arrives by
        // broadcast. Otherwise an expandable list is loaded from the saved file, and a fixed list
        // is built in place.
        if (!Audio531245_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                long age = showingTrackInfo || savedShowingTrackInfo ? 0 : MAX_AGE_MILLISECS;
                loadPlaylist(age);
            } else {
                // A non-expandable list is built synchronously from four parallel resource arrays
                // (files, titles, descriptions, types), so the adapter gets it before onCreate
                // returns.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                builder.source = Playlist.PlaylistBuilder.BuilderSource.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(
                        resources.getStringArray(R.array.Audio531245_track_files),
                        resources.getStringArray(R.array.Audio531245_track_titles),
                        resources.getStringArray(R.array.Audio531245_track_descriptions),
                        resources.getStringArray(R.array.Audio531245_track_types));
                builder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                setUpPlaylistView();
            }
        } else {
            // During a load already in progress the flags come from the bundle on recreation. On a
            // fresh create they are worked out here so the refresh action still shows.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio531245_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take colors from the toolbar theme; onToolbarSwatchReady
        // calls it again later with a real color.
        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        outState.putString(LAST_ERROR_HTML_KEY, lastErrorHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog view at save time, so after a rotation
        // onPrepareDialog scrolls back to where the user was.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_KEY, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);

        outState.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean configChanging;

    /**
     * Saves the list scroll position and the current track each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds both services and registers the three receivers. Each step is guarded so that a
     * repeated onStart without an onStop does not bind or register twice.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
        // reach them.
        if (playerStateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playerStateReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(playerStateReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // The player service is usually not connected yet, so this often shows the stopped state
        // until onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable list, cancels the sync pass, unbinds the services and unregisters the
     * receivers. The cached view references are dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving, so that a second request does
        // not overlap it.
        if (playlistExpandable && !Audio531245_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceConnected) {
            unbindService(playerConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (playerStateReceiver != null) {
            broadcastManager.unregisterReceiver(playerStateReceiver);
            playerStateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling these forces the next setTrackTitle or refreshPlayerUi to look up the views
        // again. The receivers also skip seek updates while seekBar is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * True only when a service is bound, a playlist exists and the service's list is the same list
     * as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return playerService != null && playlist != null && playlist.isSameList(playerService.getPlaylist());
    }

    /**
     * Devices whose telephony type is NONE cannot take a ringtone. A missing TelephonyManager is
     * counted as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only read-write media counts here, because setting a sound needs to write; the sync task
     * also accepts read-only media.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A cached file counts as present only when the cache service is bound, the name is non-empty
     * and the file exists in the cache directory.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    private MenuItem refreshMenuItem;

    // Starts the refresh indicator now, or once the menu item exists
    private void startRefreshAnimation() {
        // With no menu item yet, the request is remembered in refreshAnimating and replayed by
        // onCreateOptionsMenu.
        boolean queued = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            queued = false;
        }
        refreshAnimating = queued;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Re-reads everything from the service. For this list it sets the seek range, title, elapsed
     * and total times and button state, and starts the one-second updater while playing. Otherwise
     * it disables the bar and shows the no_track text.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            int currentPosition;
            boolean isPlaying;
            String timeString;
            if (playerService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    int totalTime = playerService.getDuration();
                    seekBar.setMax(totalTime);
                    // The title is rewritten from the service only when no title view is cached,
                    // no status text exists or the no_track text is showing, so a title already
                    // shown is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String title = playerService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    currentPosition = playerService.getPosition();
                    // A position of -1 is shown as 0:00 with the bar at the start; a duration of
                    // -1 likewise shows a total of 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeString = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    totalTime = playerService.getDuration();
                    if (totalTime != -1) {
                        timeString = TimeFormatter.format(totalTime);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTime(timeString);
                    isPlaying = playerService.isPlaying();
                    if (isPlaying) {
                        // Starts the progress chain one second from now; progressUpdater reposts
                        // itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the player. Progress set by broadcasts or by
                        // the updater has fromUser false, so it never loops back into seekTo.
                        if (fromUser && playerService != null) {
                            if (isPlayingThisPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // When nothing of this list is playing, rows are redrawn so no row keeps a playing
                // marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Updates the seek bar and elapsed time once a second. It reposts itself only while the
     * service reports playing, so pausing, stopping or onStop's nulling of seekBar ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int currentPosition;
            boolean isPlaying;
            String timeString;
            if (playerService != null) {
                SeekBar seekBar = Audio531245.this.seekBar;
                if (seekBar != null) {
                    currentPosition = playerService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeString = TimeFormatter.format(currentPosition);
                    } else {
                        // The -1 position is passed straight to setProgress, which clamps it to
                        // the bar's minimum.
                        seekBar.setProgress(currentPosition);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    isPlaying = playerService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Marks the row current in the local list, then starts it through the service. Nothing is
     * started unless the adapter has an item at that index and the service is bound. The service
     * first gets this list, a zero retry count and auto-resume off.
     */
    private void playTrackAt(int index) {
        Intent intent;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.retryCount = 0;
            playerService.setAutoResume(false);
            intent = new Intent(playerService.getPlayAction(),
                    null, this, playerService.getClass());
            intent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the refreshPlayerUi below take the new title
            // from the service.
            trackTitleView = null;
            // If the connection dropped, binding again with the same play intent makes
            // onServiceConnected refresh the UI once the service is back.
            if (!serviceConnected) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Gives the manager a seed list carrying this list's id, modes and activity name, plus the
     * resource ids of the four track arrays. The manager expands and saves the list, then answers
     * with PLAYLIST_EXPANDED or an ERROR. The refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio531245_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio531245_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio531245_track_files);
        expandIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio531245_track_titles);
        expandIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio531245_track_descriptions);
        expandIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio531245_track_types);
        expandIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and swaps the list in afterwards. It then restores the
     * scroll position, starts a cache sync and handles auto-play when the service is bound.
     */
    private void setUpPlaylistView() {
        boolean playingThis;
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // A list that arrives after the cache service connected gets its sync pass here.
        if (cacheBound && playlist != null) {
            startCacheSync();
        }

        // An explicit row wins over track 0. Playback starts only when the service is stopped, or
        // paused on another list. For example, autoPlayTrack 3 with a stopped service plays row 3
        // and clears both flags. With no request at all the method returns early and leaves
        // startPlaybackOnLoad unchanged.
        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                playingThis = playlist.isSameList(playerService.getPlaylist());
                if (playerService.isStopped()
                        || playerService.isPaused() && !playingThis) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaybackOnLoad) {
                playingThis = playlist.isSameList(playerService.getPlaylist());
                if (playerService.isStopped()
                        || playerService.isPaused() && !playingThis) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            startPlaybackOnLoad = false;
        }
    }

    // Hands the given playlist to the player service, keeping the current track position
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            Playlist currentList = playerService.getPlaylist();
            if (currentList != null) {
                Playlist.prepareSync();
                Playlist oldPlaylist = playlist;
                boolean same = true;
                // The list shown before and the service's list count as the same when they are one
                // object or agree on every listed field. When they differ, the new list is given
                // to the service only if it is the same list as the service's; otherwise the
                // method returns and the service keeps what it has.
                if (oldPlaylist != currentList) {
                    if (oldPlaylist instanceof Playlist) {
                        if (!ObjectUtils.equal(currentList.updateMode, oldPlaylist.updateMode)
                                || !ObjectUtils.equal(currentList.id, oldPlaylist.id)
                                || !ObjectUtils.equal(currentList.activityClassName, oldPlaylist.activityClassName)
                                || !ObjectUtils.equal(currentList.folder, oldPlaylist.folder)
                                || !ObjectUtils.equal(currentList.shuffleMode, oldPlaylist.shuffleMode)
                                || !ObjectUtils.equal(currentList.source, oldPlaylist.source)
                                || !ObjectUtils.equal(currentList.repeatMode, oldPlaylist.repeatMode)
                                || !ObjectUtils.equal(currentList.version, oldPlaylist.version)
                                || !ObjectUtils.equal(currentList.items, oldPlaylist.items)
                                || !ObjectUtils.equal(currentList.shuffleOrder, oldPlaylist.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!currentList.isSameList(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept if it still points at the track the
                    // service plays. Otherwise the playing item is searched in the new list, first
                    // by equals and then by URI ignoring case. For example, an item at row 4
                    // before that is at row 2 now yields index 2.
                    int index = currentList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(currentList.getItem(index), playerService.getCurrentItem())) {
                        AudioItem item = playerService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            if (newPlaylist.items != null) {
                                for (int n = 0, size = newPlaylist.items.size(); n < size; n++) {
                                    if (item.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = item.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    for (int n = 0, size = newPlaylist.items.size(); n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A -1 or out-of-range result leaves the new list's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied onto the list so saveListPosition can store it.
                newPlaylist.playerState = playerService.getState();
            }
            // Also reached when the service had no list at all, which hands the new list over
            // without any index matching.
            playerService.setPlaylist(newPlaylist);
            playerService.retryCount = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * True for a non-null value that differs from lastErrorHtml; the method only compares and does
     * not store the value.
     */
    private boolean hasNewErrorHtml(String errorHtml) {
        return errorHtml != null && !errorHtml.equals(lastErrorHtml);
    }

    /**
     * Builds the share line from the title and whichever of album, artist and year are non-empty,
     * joined with ", " in brackets. For example, title "Song" with only artist "Band" gives "Song
     * (Band)". Link items add their URI after a space, and an item with no title uses its URI. The
     * result is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        boolean hasAlbum, hasArtist, hasYear;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String text, album, artist, year;
                album = item.album;
                artist = item.artist;
                year = item.year;

                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                nowPlaying = title;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    nowPlaying = text + ")";
                }
                if (item.isLink()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Row and request type waiting on a dialog, a permission prompt or the settings screen; -1
     * means nothing is waiting. Every way out of the flow resets both fields.
     */
    private int pendingItemPosition = -1;

    private int pendingPermissionType = -1;

    /**
     * Second step of setting a sound: it needs storage write permission. If the permission is
     * held, the sound is set at once. Otherwise a rationale dialog may come first, and the request
     * code carries the type so onRequestPermissionsResult can finish the job.
     */
    private void setSoundWithPermission(int type, int itemPosition) {
        pendingPermissionType = type;
        pendingItemPosition = itemPosition;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[] {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // The type is read back from the field when OK is pressed, and it
                                // serves as the request code onRequestPermissionsResult switches
                                // on.
                                ActivityCompat.requestPermissions(Audio531245.this, permissions, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemPosition = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemPosition = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                String[] permissions = new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            // The type is one of the three request codes here; the RingtoneManager constant is
            // chosen from it.
            switch (type) {
                case RINGTONE_PERMISSION_REQUEST:
                    setSystemSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setSystemSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setSystemSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * First step when write-settings access is missing. OK opens the system screen for this
     * package, and onActivityResult continues from there. Cancel, or dismissing the dialog, drops
     * the request.
     */
    private void setWriteSettingsThenSound(int type, int itemPosition) {
        pendingPermissionType = type;
        pendingItemPosition = itemPosition;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;
                Uri uri;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        uri = Uri.parse("package:com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones");
                        intent.setData(uri);
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingItemPosition = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemPosition = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Checks, in order, writable storage, a playlist, a valid row, that the track is not a live
     * stream, and phone service when a ringtone is asked for. Each failure shows a toast and
     * stops. On success SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setSystemSound(int itemPosition, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Ignores null or empty messages. A toast created once is re-texted, so quick taps show only
     * the latest message.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Starting tint for the controls, replaced by applyThemeColors as soon as onCreate calls it.
     */
    private int activeColor = 0xdfffffff;

    private int inactiveColor = 0xdfffffff;

    /**
     * Gates for the context menu entries and the toolbar share action. onContextItemSelected
     * checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio531245_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The share action is pinned to the toolbar with its icon when enabled, and removed otherwise.
     * The refresh item is kept only for expandable lists, and a spinner requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The pause button shows only when the caller says playback is active and the service is
     * playing this list; otherwise the play button shows.
     */
    private void updatePlayPauseButtons(boolean playPauseMode) {
        boolean showPauseButton = playPauseMode && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // A color of -1 means the colors come from the toolbar theme
    private void applyThemeColors(int menuColor) {
        // Without an explicit color, the toolbar theme's text color becomes the active color when
        // the theme attribute resolves; otherwise the previous active color stays. The inactive
        // color is derived from the active one through the theme. It tints the shuffle and repeat
        // indicators, while the other controls take the active color.
        if (menuColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                menuColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = menuColor;
            }
        } else {
            activeColor = menuColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Managed dialogs: each id is built once and reused until removeDialog drops it. That is why
     * the fetch paths call removeDialog before showing the info dialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater inflater;
        AlertDialog.Builder builder;
        ProgressDialog progressDialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            // Cancelling the progress dialog cancels the fetch and forgets the pending item, so no
            // late callback reopens the info dialog.
            case DOWNLOAD_TRACK_INFO_DIALOG_ID:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DOWNLOAD_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog it copies the stored fields into the view, showing each optional section
     * only when its text is non-empty. For the progress dialog it starts the fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView text;

        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    text.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // scrolling earlier would have no content height to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DOWNLOAD_TRACK_INFO_DIALOG_ID) {
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                // Live streams are queried with RemoteTrackInfoTask only when hasNewErrorHtml
                // accepts the item's URI; otherwise the dialog opens at once with empty track
                // info.
                if (item.type.isLiveStream()) {
                    if (hasNewErrorHtml(item.uri)) {
                        RemoteTrackInfoTask.Listener callback = new RemoteTrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else {
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onMetadataLoaded(final String title, final String album,
                                final String artist, final String year) {
                            // The task and pending item are cleared at once, and the dialog swap
                            // is posted to the main-thread handler.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DOWNLOAD_TRACK_INFO_DIALOG_ID);
                                        // An empty title from the file's metadata falls back to
                                        // the playlist title. The stream section is cleared and
                                        // the description comes from the item.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String fromUri = item.uri;
                            String filename;
                            // Assets sit under the playlist folder when one is set. For example,
                            // folder "sounds" with URI "a.mp3" opens "sounds/a.mp3", and an empty
                            // folder opens "a.mp3".
                            String prefix = playlist.folder;
                            if (prefix != null && !"".equals(prefix)) {
                                filename = prefix + "/" + fromUri;
                            } else {
                                filename = fromUri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DOWNLOAD_TRACK_INFO_DIALOG_ID);
                                        setTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, as after a cancel followed by recreation, the progress
                // dialog is simply removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DOWNLOAD_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the radio item in each submenu to match the current mode. Any repeat mode other than
     * ONE_TRACK and ALL_TRACKS checks the "off" item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode;
                int menuItemID;
                MenuItem menuItem;
                shuffleMode = getShuffleMode();
                menuItemID = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(menuItemID);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode;
                int menuItemID;
                MenuItem menuItem;

                repeatMode = getRepeatMode();
                menuItemID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(menuItemID);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the mode to this list and to the service's list. The service's list takes a copy of
     * this list's shuffle order when the service list is empty or has the same size. For example,
     * an order of 10 against 10 service items is copied, while 12 service items are reshuffled on
     * their own. The mode is then saved.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        Playlist currentPlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        currentPlaylist = null;
        if (playerService != null) {
            currentPlaylist = playerService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (playlist.shuffleOrder != null
                            && (currentPlaylist.items == null
                            || currentPlaylist.items.size() == 0
                            || playlist.shuffleOrder.size() == currentPlaylist.items.size())) {
                        currentPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    } else {
                        currentPlaylist.shuffle();
                    }
                } else {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getSavedShuffleMode reads the new value at once.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on the service and on this list, updates the icon and saves the mode name for
     * getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SEQUENTIAL, and any unexpected mode, resets the drawable and dims it. SHUFFLE keeps the
     * current drawable and only tints it with the active color.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int colorFilter;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                case SHUFFLE:
                    colorFilter = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and unexpected modes show the plain repeat icon dimmed, ONE_TRACK shows the
     * single-repeat icon, and ALL_TRACKS shows the plain icon in the active color.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int colorFilter;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorFilter = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A preferences file with a fixed name, not derived from this class, holds the shuffle and
     * repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stringValue = prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(stringValue);
        }
        return repeatMode;
    }

    /**
     * Uses this activity's own preferences file, unlike getPrefs, and scrolls to the saved row, or
     * to row 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_PREF_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
     * case is stored as row 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF_KEY, listIndex);

                    if (playlist != null) {
                        String stateName = playlist.playerState.name();
                        editor.putString(PLAYER_STATE_PREF_KEY, stateName);
                        int currentTrackID = playlist.getCurrentIndex();
                        editor.putInt(CURRENT_TRACK_PREF_KEY, currentTrackID);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved list file if it is no older than maxAge. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.action.LOAD",
                null, this, Audio531245_PlaylistManager.class);
        loadIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loadIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    /**
     * The manager reads the list from its static holder, so the list is published there before the
     * save request starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.Audio531245.PlaylistManager.action.SAVE",
                null, this, Audio531245_PlaylistManager.class);
        saveIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio531245_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Routes control taps. Play hands this list and its current index to the service, or index 0
     * with no list. Previous and next go to the service when it plays this list, and otherwise
     * only move the local list's index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        int id;
        if (view != null) {
            id = view.getId();
            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;
                    intent = new Intent(playerService.getPlayAction(),
                            null, this, playerService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", index);
                    intent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    intent = new Intent(playerService.getPauseAction(),
                            null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    intent = new Intent(playerService.getStopAction(),
                            null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(playerService.getPreviousAction(),
                            null, this, playerService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(playerService.getNextAction(),
                            null, this, playerService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                String msg;
                shuffleMode = getShuffleMode();
                // The icon toggles between the two modes, and the toast says which one is now on.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, msg);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode;
                String msg;
                repeatMode = getRepeatMode();
                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, msg);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, msg);
                        return;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, msg);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A negative position, which the adapter can report when a row is not found, is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as its item id and its action as its group id. Rows with
     * no item still get the sound and share entries, under a generic header.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(TRACK_INFO_MENU_GROUP_ID, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    if (hasPhoneService()) {
                        menu.add(RINGTONE_MENU_GROUP_ID, position, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(NOTIFICATION_SOUND_MENU_GROUP_ID, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(ALARM_SOUND_MENU_GROUP_ID, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(SHARE_MENU_GROUP_ID, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id is the row position. -1 is not a row, so those items go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int contextPosition, groupId;
        Intent contextIntent;
        Intent intent = null;
        AudioItem item;
        contextPosition = menuItem.getItemId();
        if (contextPosition == -1) {
            return super.onContextItemSelected(menuItem);
        }
        groupId = menuItem.getGroupId();
        switch (groupId) {
            case TRACK_INFO_MENU_GROUP_ID:
                if (playlist != null) {
                    item = playlist.getItem(contextPosition);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DOWNLOAD_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            case RINGTONE_MENU_GROUP_ID:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_PERMISSION_REQUEST, contextPosition);
                    } else {
                        setWriteSettingsThenSound(RINGTONE_PERMISSION_REQUEST, contextPosition);
                    }
                }
                break;
            case NOTIFICATION_SOUND_MENU_GROUP_ID:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST, contextPosition);
                    } else {
                        setWriteSettingsThenSound(NOTIFICATION_PERMISSION_REQUEST, contextPosition);
                    }
                }
                break;
            case ALARM_SOUND_MENU_GROUP_ID:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ALARM_PERMISSION_REQUEST, contextPosition);
                    } else {
                        setWriteSettingsThenSound(ALARM_PERMISSION_REQUEST, contextPosition);
                    }
                }
                break;
            case SHARE_MENU_GROUP_ID:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        item = playlist.getItem(contextPosition);
                        String nowPlaying;
                        if (item != null) {
                            nowPlaying = buildNowPlayingText(item);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        ActivityTitles.get(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Queues a download whose completion starts this row in the player service. The play
            // intent also carries a pending load intent for the playlist file, so the service can
            // rebuild the list if the activity is gone. Only remote tracks that are not live
            // streams qualify.
            case DOWNLOAD_AND_PLAY_MENU_GROUP_ID:
                if (playlist != null) {
                    item = playlist.getItem(contextPosition);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist triggerPlaylist = playlist;
                        String triggerTitle = item.title;
                        contextIntent = new Intent(
                                "com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        contextIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                                contextPosition);
                        contextIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                        if (triggerPlaylist != null) {
                            contextIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID",
                                    triggerPlaylist.id);
                        }
                        contextIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio531245_PlaylistManager.getPrefix());
                        if (triggerTitle != null && !triggerTitle.isEmpty()) {
                            contextIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE",
                                    triggerTitle);
                        }

                        intent = Audio531245_PlaylistManager.createLoadIntent(
                                this,
                                PLAYLIST_FILENAME);
                        contextIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), intent, 0));
                        PendingIntent contextPendingIntent = PendingIntent.getService(this,
                                requestCode, contextIntent, 0);
                        if (contextPendingIntent != null) {
                            // The bound cache service gets the download call directly; without it,
                            // the same request goes out as a start intent with the autoplay
                            // extras.
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, contextPendingIntent);
                            } else {
                                Intent addIntent = new Intent(
                                        "com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                addIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        item.uri);
                                addIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                        true);
                                addIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT",
                                        contextPendingIntent);
                                startService(addIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case PLAY_MENU_GROUP_ID:
            case PLAY_NOTIFICATION_MENU_GROUP_ID:
                playTrackAt(contextPosition);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case DOWNLOAD_MENU_GROUP_ID:
                if (playlist != null) {
                    item = playlist.getItem(contextPosition);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                    item.uri);
                            downloadIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        } else {
                            cacheService.enqueueDownload(item.uri);
                        }
                    }
                }
                break;
            // Cancel is sent only for items still QUEUED or DOWNLOADING. The request names the
            // active cache file and carries the current time.
            case CANCEL_DOWNLOAD_MENU_GROUP_ID:
                if (playlist != null && cacheService != null) {
                    item = playlist.getItem(contextPosition);
                    if (item != null) {
                        AudioCacheService service = cacheService;
                        String fromUri = item.uri;
                        if (service.cache != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.Status status = service.cache.getStatus(fromUri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL",
                                        null,
                                        service.getApplicationContext(),
                                        FileDownloader.class);
                                cancelIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        fromUri);
                                cancelIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFileName);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case DELETE_DOWNLOAD_MENU_GROUP_ID:
                if (playlist != null) {
                    item = playlist.getItem(contextPosition);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                    item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Pause and stop act only on the row that is current in the list the service is
            // playing; a long-press on any other row does nothing.
            case PAUSE_MENU_GROUP_ID:
                if (playerService != null && playlist != null) {
                    if (playlist.isSameList(playerService.getPlaylist()) && playlist.isCurrentIndex(contextPosition)) {
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        contextIntent = new Intent(
                                playerService.getPauseAction(), null, this, playerService.getClass());
                        startService(contextIntent);
                    }
                }
                break;
            case STOP_MENU_GROUP_ID:
                if (playerService != null && playlist != null) {
                    if (playlist.isSameList(playerService.getPlaylist()) && playlist.isCurrentIndex(contextPosition)) {
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        contextIntent = new Intent(
                                playerService.getStopAction(), null, this, playerService.getClass());
                        startService(contextIntent);
                    }
                }
                break;
            // The current row of the playing list is also seeked to 0 in the player. For other
            // rows only the stored cache position is reset, and only when the cache service is
            // bound.
            case RESET_POSITION_MENU_GROUP_ID:
                if (playerService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameList(playerService.getPlaylist()) && playlist.isCurrentIndex(contextPosition)) {
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getTrackUri(contextPosition), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemPosition(playlist.getTrackUri(contextPosition), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Handles toolbar and overflow actions. Unhandled ids, and items whose handled flag stays
     * false, fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        String msg;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The share text comes from the service's now-playing text when it has a track, with
            // the URI added for link items. Otherwise it comes from the list's current item. With
            // no text at all it falls back to the activity title.
            case R.id.share:
                msg = "";
                AudioItem currentItem = null;
                if (playerService != null && playerService.hasTrack()) {
                    String title = playerService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    currentItem = playerService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isLink()) {
                            if (msg.length() > 0) {
                                msg += " ";
                            }
                            msg += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        currentItem = playlist.getCurrentItem();
                        msg = buildNowPlayingText(currentItem);
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            ActivityTitles.get(this, activityIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (playerService != null) {
                    intent = new Intent(playerService.getStopAction(),
                            null, this, playerService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The time and title setters find their views lazily and skip quietly if the layout has none.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no view exists, so later comparisons with no_track still
        // see the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A swatch of -1 leaves the controls background unchanged, but the title color is still
     * applied to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        LinearLayout musicControlsLayout;
        if (swatchColor != -1) {
            controlsColor = swatchColor;
            musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On return to an expandable list, an EXPANDED status triggers a fresh expand and a SAVED
     * status reloads the file with a one-day limit. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio531245_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Cancels any info fetch so its callback does not post into a finished activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        playerService = null;
        super.onDestroy();
    }

    /**
     * The UI work is posted to the main-thread handler because the fetch callback calls this
     * method.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DOWNLOAD_TRACK_INFO_DIALOG_ID);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * With live stream info, the title gains the stream's song title after a blank line, and the
     * stream section lists online status, listeners and bitrate on separate lines. Without it only
     * the item's title is used. Artist, album and year are always cleared, and the description
     * comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackInfo info) {
        String infoString = "";
        if (info != null && info != TrackInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            int resId;
            boolean isOnline = info.streamStatus != 0;
            resId = isOnline ? R.string.metadata_status_online : R.string.metadata_status_offline;
            infoString = getString(resId);
            infoString += newline
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = infoString;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;

    private static final int DOWNLOAD_TRACK_INFO_DIALOG_ID = 3;
}
