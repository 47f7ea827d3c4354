package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current index and its shuffle and repeat modes. Lists are built on
 * the playlist manager's worker thread and read on the main thread.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistUpdateMode {
        AUTOMATIC
    }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended.
     */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    public String id;
    public String name;
    public String description;
    public String category;
    public String version;
    public String imageName;
    /**
     * Asset folder of the tracks, empty or null for the assets' root.
     */
    public String folder;
    /**
     * Class name of the activity that owns the list.
     */
    public String activityClassName;
    public PlaylistUpdateMode updateMode = PlaylistUpdateMode.AUTOMATIC;
    public PlaylistBuilder.BuilderSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * The play order in SHUFFLE mode: a permutation of the item indexes.
     */
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    // A new list starts at its first track.
    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = new ArrayList<>(items);
        currentIndex = this.items.isEmpty() ? -1 : 0;
    }

    /**
     * Creates the list that the loader read from its file.
     */
    public Playlist(PlaylistLoader loader, Context context) throws IOException {
        try {
            JSONObject json = loader.json;
            id = json.optString("id", null);
            name = json.optString("name", null);
            description = json.optString("description", null);
            category = json.optString("category", null);
            version = json.optString("version", null);
            imageName = json.optString("imageName", null);
            folder = json.optString("folder", null);
            activityClassName = json.optString("activityClassName", null);
            updateMode = PlaylistUpdateMode.valueOf(json.getString("updateMode"));
            source = json.has("source") ? PlaylistBuilder.BuilderSource.valueOf(json.getString("source")) : null;
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
                item.album = entry.optString("album", null);
                item.artist = entry.optString("artist", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
            if (json.has("shuffleOrder")) {
                array = json.getJSONArray("shuffleOrder");
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    shuffleOrder.add(array.getInt(i));
                }
            }
            currentIndex = json.getInt("currentIndex");
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist: " + e.getMessage(), e);
        }
        publish();
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("id", id);
        json.putOpt("name", name);
        json.putOpt("description", description);
        json.putOpt("category", category);
        json.putOpt("version", version);
        json.putOpt("imageName", imageName);
        json.putOpt("folder", folder);
        json.putOpt("activityClassName", activityClassName);
        json.put("updateMode", updateMode.name());
        if (source != null) {
            json.put("source", source.name());
        }
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("playerState", playerState.name());
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject entry = new JSONObject();
            entry.putOpt("uri", item.uri);
            entry.putOpt("title", item.title);
            entry.putOpt("description", item.description);
            entry.putOpt("album", item.album);
            entry.putOpt("artist", item.artist);
            entry.putOpt("year", item.year);
            entry.put("type", item.type.name());
            array.put(entry);
        }
        json.put("items", array);
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        json.put("currentIndex", currentIndex);
        return json;
    }

    /**
     * Whether lists go through the playlist manager, which loads, expands and saves them.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Lists are completed on the manager's worker thread and end with publish(). Taking the same
     * lock here makes everything written before that visible to the calling thread.
     */
    public static void prepareSync() {
        synchronized (Playlist.class) {
            // acquiring the lock is the barrier
        }
    }

    private void publish() {
        synchronized (Playlist.class) {
            // releasing the lock publishes the fields written so far
        }
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list is ignored.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The same list is the one with the same id and the same owning activity, whichever object
     * holds it.
     */
    public boolean isSameList(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id)
                && ObjectUtils.equal(activityClassName, other.activityClassName);
    }

    /**
     * Draws a new play order that starts with the current track, so shuffling doesn't interrupt
     * it.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    // Position of an item index in the play order, -1 for none.
    private int orderPosition(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return isValidIndex(index) ? index : -1;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder.indexOf(index);
    }

    private int orderIndex(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the next track of the play order. A track that ended under repeat ONE_TRACK
     * stays current. Past the last track the list wraps only under ALL_TRACKS.
     *
     * @return True when there is a track to play, false at the end of the list
     */
    public boolean next(AdvanceType advanceType) {
        if (size() == 0) {
            return false;
        }
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = orderPosition(currentIndex) + 1;
        if (position >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = orderIndex(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order, wrapping to the last only under ALL_TRACKS.
     *
     * @return True when the index moved
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        int position = orderPosition(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = size() - 1;
        }
        currentIndex = orderIndex(position);
        return true;
    }

    /**
     * Turns the four parallel track arrays into items: file or address, title, description and
     * type. Missing titles, descriptions and types are empty.
     */
    static List<AudioItem> createItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; files != null && i < files.length; i++) {
            items.add(new AudioItem(files[i],
                    titles != null && i < titles.length ? titles[i] : "",
                    descriptions != null && i < descriptions.length ? descriptions[i] : "",
                    AudioItem.Type.fromName(types != null && i < types.length ? types[i] : "")));
        }
        return items;
    }

    /**
     * Builds a list in place, on the calling thread.
     */
    public static class PlaylistBuilder {
        public enum BuilderSource {
            RESOURCES
        }

        public String id;
        public PlaylistUpdateMode updateMode = PlaylistUpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public BuilderSource source;
        private List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items = createItems(files, titles, descriptions, types);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, items);
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.source = source;
            playlist.publish();
            return playlist;
        }
    }

    /**
     * Reads a list from, and writes it to, a JSON file in the app's private files. The file holds
     * the time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Written by a cancel on the main thread while load runs on the worker thread.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            try {
                json = playlist.toJson();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * A file that isn't JSON of a list ends in FAILED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject root = new JSONObject(bytes.toString("UTF-8"));
                timestamp = root.getLong("timestamp");
                json = root.getJSONObject("playlist");
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (json == null) {
                throw new IOException("No playlist to save");
            }
            state = LoaderState.RUNNING;
            byte[] data;
            try {
                JSONObject root = new JSONObject();
                root.put("timestamp", System.currentTimeMillis());
                root.put("playlist", json);
                data = root.toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            state = LoaderState.FINISHED;
        }
    }

    /**
     * Fills a list's tracks from the four track arrays. A cancel from the main thread stops it
     * before the list is built.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String description;
        public String category;
        public String version;
        public String imageName;
        private final String id;
        private final String name;
        private List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
                items.addAll(createItems(files, titles, descriptions, types));
            }
            return this;
        }

        /**
         * @return The expanded list, or null once cancelled
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, items);
            playlist.name = name;
            playlist.description = description;
            playlist.category = category;
            playlist.version = version;
            playlist.imageName = imageName;
            playlist.source = PlaylistBuilder.BuilderSource.RESOURCES;
            state = ExpanderState.FINISHED;
            playlist.publish();
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
