/*
 * Describes one playlist track by its location, a uri plus a Source, and by optional tags, and it
 * can be passed in Intents as a Parcelable. A track's identity is its location alone: two items
 * with the same uri and source are the same track whatever their titles. The Source decides remote
 * handling: URL and STREAM count as remote, cacheable and shareable, and only STREAM is live.
 */
package com.dev.app.fadl.chakir;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it is, of what kind, and what is known of it. */
public class AudioItem implements Parcelable {

    /** The kinds of track named in a screen's track types array. */
    public enum Source {
        ASSET, FILE, URL, STREAM;

        /** A type name as written in the resources ("asset", "file", "url", "stream"). */
        public static Source of(String type) {
            // Null or empty gives ASSET. Any other name is trimmed and upper-cased in Locale.US,
            // so " Url " gives URL, and an unknown name makes valueOf throw
            // IllegalArgumentException.
            return type == null || type.isEmpty() ? ASSET : valueOf(type.trim().toUpperCase(java.util.Locale.US));
        }

        public boolean isRemote() {
            return this == URL || this == STREAM;
        }

        /** A live stream has no end and no file to keep. */
        public boolean isLive() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** An asset path, a file path, or an http(s) URL. */
    public String uri;
    public Source source;

    /**
     * This is a single shared instance with public mutable fields, so changing it changes what
     * every later empty() call returns.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    /** The item that stands for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Both null, or the same track. */
    public static boolean tracksMatch(AudioItem a, AudioItem b) {
        // tracksMatch(null, null) is true, and a null first item against a non-null second is
        // false.
        return a == null ? b == null : a.isSameTrack(b);
    }

    /** The same location, so the same track. */
    public boolean isSameTrack(AudioItem other) {
        // This calls uri.equals, so this item's uri must not be null. Titles and tags are ignored.
        return other != null && uri.equals(other.uri) && source == other.source;
    }

    public boolean isRemote() {
        return source.isRemote();
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A remote track, whose file the download cache can keep. */
    public boolean isCacheable() {
        return source.isRemote();
    }

    /** A track others can reach too: one at a URL. */
    public boolean isShareable() {
        return source.isRemote();
    }

    public AudioItem(String title, String description, String uri, Source source) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, so the two must change
     * together.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        // source travels as its enum constant name and is restored with valueOf.
        source = Source.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(source.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
