/*
 * Fills Audio71260's trackInfo fields from the item and an optional TrackInfo, then opens dialog
 * 2; dialog 3 is removed and both pending fields are cleared before anything is written.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71260TrackInfoLoadedCallback implements TrackInfoCallback {

    Audio71260TrackInfoLoadedCallback(Audio71260 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        audio.pendingTrackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // A null trackinfo blanks artist, album and year; otherwise each is copied as is,
        // including any null.
        if(trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final AudioItem item;
    final Audio71260 audio;
}
