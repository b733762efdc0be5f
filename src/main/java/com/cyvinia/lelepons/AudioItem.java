package com.cyvinia.lelepons;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The kind comes from the *_track_types strings: an asset is a file under
 * the playlist's asset folder, a url a remote file that can be downloaded, a stream a live stream
 * and a playlist an M3U file that the expander replaces by its entries.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, URL, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * This one item is shared by all callers, so its fields must not be changed.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    String uri;
    String title;
    String description;
    /**
     * Artist, album and year start empty; the constructor does not set them.
     */
    String artist = "";
    String album = "";
    String year = "";
    Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True for two nulls or for two items that isSameItem counts as one.
     */
    static boolean same(AudioItem a, AudioItem b) {
        // a == b covers two nulls. A null a with a non-null b gives false, and isSameItem returns
        // false for a null b.
        return a == b || (a != null && a.isSameItem(b));
    }

    /**
     * Items of a reloaded playlist are new objects, so the kind, uri and title are compared.
     */
    boolean isSameItem(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Description, artist, album and year play no part in the comparison.
        return type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Remote files and live streams are played from their url.
     */
    boolean isRemote() {
        return type == Type.URL || type == Type.STREAM;
    }

    /**
     * Live streams are Shoutcast stations: their status page is /7.html on the same server.
     */
    boolean isShoutcast() {
        // Only STREAM counts, so a URL item is never Shoutcast.
        return type.isLiveStream();
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match createFromParcel exactly.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type is written by name, so it must not be null.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so uri, title and description are read
            // in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws for a name that is no longer in Type.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
