/*
 * Turns an optional TrackInfo for one item into Audio71259's trackInfo fields and opens dialog 2,
 * clearing currentMetadataTask and trackInfoItem right after dialog 3 is removed.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71259TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio71259 outer;
    final AudioItem item;

    Audio71259TrackInfoLoadedCallback(Audio71259 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);

        outer.currentMetadataTask = null;
        outer.trackInfoItem = null;

        outer.trackInfoTitle = item.title;

        // A null trackInfo gives empty artist, album and year; otherwise the three values are
        // copied as they are, nulls included.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
