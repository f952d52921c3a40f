package com.pridetia.quranaudiolengkap30juz;

final class Audio71214TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio71214 audio;
    final AudioItem item;

    Audio71214TrackInfoLoadedCallback(Audio71214 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Runs after track info is fetched. Dialog 3 is removed before anything else, and
     * showingTrackInfo is set before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year empty rather than null.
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
