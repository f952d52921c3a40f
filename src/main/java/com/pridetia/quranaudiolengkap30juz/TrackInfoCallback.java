package com.pridetia.quranaudiolengkap30juz;

/**
 * Receives, on the main thread, the tags that an AssetMetadataTask or a FileMetadataTask read.
 */
public interface TrackInfoCallback {

    /** The file's tags, or null when the file could not be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
