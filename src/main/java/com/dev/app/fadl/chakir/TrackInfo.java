/*
 * Holds a track's tags as strings that are never null, filled from a MediaMetadataRetriever or
 * left empty by the no-argument constructor. The retriever path trims each tag and maps a missing
 * one to "", so isEmpty and the getters need no null checks.
 */
package com.dev.app.fadl.chakir;

import android.media.MediaMetadataRetriever;

/** The tags of a track. A tag that is missing is an empty string. */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";
    public String date = "";
    public String encodedBy = "";
    public String publisher = "";

    public TrackInfo() {
    }

    /**
     * description is not read here and stays ""; encodedBy comes from the writer key and publisher
     * from the author key.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
        encodedBy = tag(retriever, MediaMetadataRetriever.METADATA_KEY_WRITER);
        publisher = tag(retriever, MediaMetadataRetriever.METADATA_KEY_AUTHOR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata returns null for a tag the source lacks.
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }

    boolean isEmpty() {
        // The concatenation is empty only when every field is empty.
        return (title + artist + album + year + description + date + encodedBy + publisher).isEmpty();
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    /** The year as a number, or -1 when there is none. */
    public int getYear() {
        try {
            // "2019" gives 2019, while an empty or non-numeric year gives -1.
            return Integer.parseInt(year);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    /** The original date is not told apart from the date by the tags read here. */
    public String getOrigDate() {
        return "";
    }

    public String getEncodedBy() {
        return encodedBy;
    }

    public String getPublisher() {
        return publisher;
    }
}
