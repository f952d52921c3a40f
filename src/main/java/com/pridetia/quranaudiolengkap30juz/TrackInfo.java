package com.pridetia.quranaudiolengkap30juz;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file, as AssetMetadataTask and FileMetadataTask read them. A tag the file
 * does not have is "".
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;
    public final String genre;
    public final String title;

    /** Reads the tags of the file the retriever has been given. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
