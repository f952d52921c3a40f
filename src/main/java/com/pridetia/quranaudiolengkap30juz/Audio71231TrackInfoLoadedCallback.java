/*
 * Finishes a track-info lookup on Audio71231 for the captured AudioItem: dialog 3 is removed,
 * trackInfoTask and pendingTrackInfoItem are cleared, the info fields are filled, and dialog 2 is
 * shown.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71231TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio71231 audio;
    final AudioItem item;

    Audio71231TrackInfoLoadedCallback(Audio71231 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);

        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;

        this.audio.trackInfoTitle = this.item.title;
        // If trackInfo is null, artist, album and year become empty strings; title and description
        // come from the item either way.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        this.audio.trackInfoScrollY = 0;

        this.audio.showingTrackInfo = true;

        this.audio.showDialog(2);
    }
}
