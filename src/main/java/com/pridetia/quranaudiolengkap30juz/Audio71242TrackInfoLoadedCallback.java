/*
 * Fills the audio owner's track info from one AudioItem plus the TrackInfo result and opens dialog
 * 2, first closing dialog 3 and clearing metadataTask and pendingItem.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71242TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio71242 audio;
    final AudioItem item;

    Audio71242TrackInfoLoadedCallback(Audio71242 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings; title and description
        // always come from the item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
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
}
