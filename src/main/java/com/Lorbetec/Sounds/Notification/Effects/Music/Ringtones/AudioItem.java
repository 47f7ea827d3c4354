package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset name or an address, its tags and its type.
 */
public class AudioItem implements Parcelable {

    /**
     * What kind of audio the uri holds. The track types array names these, case ignored.
     */
    public enum Type {
        AUDIO,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * An unknown or empty name is plain AUDIO.
         */
        static Type fromName(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

    public String uri;
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Played from the network: the uri has a scheme such as http:// or rtsp://.
     */
    public boolean isRemote() {
        return uri != null && uri.matches("(?i)^[a-z][a-z0-9+.-]*://.*");
    }

    /**
     * A web address that can be shared as it is.
     */
    public boolean isLink() {
        return uri != null && uri.matches("(?i)^https?://.*");
    }

    /**
     * A file of the app's assets, named relative to the playlist's folder.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !isRemote();
    }

    /**
     * The uri trimmed and without trailing slashes, so "http://host/a/" and "http://host/a" match.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Two items are the same track when their normalized uris match, case ignored.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(uri, title, in.readString(), Type.valueOf(in.readString()));
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
