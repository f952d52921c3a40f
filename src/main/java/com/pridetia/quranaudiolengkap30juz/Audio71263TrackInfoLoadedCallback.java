/*
 * Copies a TrackInfo result for one AudioItem into the Audio71263 owner's track-info fields,
 * clears infoLoadTask and pendingTrackInfoItem, and swaps dialog 3 for dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71263TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio71263 audio;
    final AudioItem item;

    Audio71263TrackInfoLoadedCallback(Audio71263 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackData) {
        audio.removeDialog(3);
        audio.infoLoadTask = null;
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year. Title and description come from the item
        // either way.
        if (trackData != null) {
            audio.trackInfoArtist = trackData.artist;
            audio.trackInfoAlbum = trackData.album;
            audio.trackInfoYear = trackData.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        // Called last, once all fields and showingTrackInfo are set.
        audio.showDialog(2);
    }
}
