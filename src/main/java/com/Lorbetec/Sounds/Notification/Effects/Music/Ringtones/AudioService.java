package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current track of a playlist with MediaPlayer: an asset of the app, or a remote file
 * or live stream by its address. Clients bind to it for its state and start it with the play,
 * pause, stop, previous and next actions. Every change is sent as a local broadcast. While
 * playing it stays in the foreground with a notification that reopens the list's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * A track that fails is tried again this many times before the error is reported.
     */
    private static final int MAX_RETRIES = 2;

    /**
     * The running instance, for the playlist manager's hand-over on its worker thread.
     */
    private static volatile AudioService running;

    /**
     * Retries used on the current track; reset when the service moves to another track, and by
     * clients when they hand over a list.
     */
    public int retryCount;

    private volatile Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Resume when audio focus comes back after a transient loss.
     */
    private boolean autoResume;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                retryCount = 0;
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                retryCount = 0;
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The manager hands over a list it loaded. A stopped player that holds the same list takes
     * it, so the next play uses the stored list.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /**
     * The manager hands over the list it expanded, under the same rule as a loaded one.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(Playlist list) {
        AudioService service = running;
        if (service != null && list != null && service.state == PlaybackState.Stopped && list.isSameList(service.playlist)) {
            service.playlist = list;
        }
    }

    /**
     * Plays the track at index. A paused player asked for its own track resumes it.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))
                && AudioItem.isSameTrack(currentItem, playlist.getCurrentItem())) {
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void playCurrent() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            stop();
            return;
        }
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isRemote()) {
                player.setDataSource(item.uri);
            } else {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            setState(PlaybackState.Preparing);
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            fail();
        }
    }

    private void fail() {
        String title = getTrackTitle();
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing, title)));
    }

    private void resume() {
        if (player != null && state == PlaybackState.Paused && requestFocus()) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        autoResume = false;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @SuppressWarnings("deprecation")
    private boolean requestFocus() {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Playing) {
            startForeground(R.id.audio_player_notification, buildNotification());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    /**
     * Tapping the notification reopens the list's activity, or the app's launcher activity when
     * the list names none, without restarting the track.
     */
    private Notification buildNotification() {
        String owner = playlist != null ? playlist.activityClassName : null;
        Intent open = owner != null ? new Intent().setClassName(this, owner)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        open.putExtra("fromNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player && requestFocus()) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * At a track's end the list's repeat and shuffle modes pick what plays next; at the end of
     * the list the player stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            retryCount = 0;
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            playCurrent();
        } else {
            fail();
        }
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                .putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume) {
                autoResume = false;
                resume();
            }
        } else {
            boolean wasPlaying = isPlaying();
            pause();
            autoResume = wasPlaying && focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    /**
     * True while a track is loaded from the network.
     */
    public boolean isStreaming() {
        return hasTrack() && currentItem.isRemote();
    }

    /**
     * The track in the player, or the list's current track while stopped.
     */
    public AudioItem getCurrentItem() {
        if (hasTrack()) {
            return currentItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * The loaded track's title, or its address when it has none; empty while stopped.
     */
    public String getNowPlayingText() {
        if (currentItem == null || state == PlaybackState.Stopped) {
            return "";
        }
        return getTrackTitle();
    }

    // The loaded track's title, or its address when it has none.
    private String getTrackTitle() {
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    private boolean isPrepared() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * Milliseconds into the track, -1 when none is prepared.
     */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the track in milliseconds, -1 when unknown or for a live stream.
     */
    public int getDuration() {
        return isPrepared() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
