package com.pridetia.quranaudiolengkap30juz;

final class Audio71214$17 implements TrackInfoCallback {
    final Audio71214 audio;
    final AudioItem item;

    Audio71214$17(Audio71214 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Runs after track info is fetched. Dialog 3 is removed before anything else, and
     * trackInfoReady is set before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio71214.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null trackInfo leaves artist, album and genre empty rather than null.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoGenre = trackInfo.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoLocation = this.item.location;
        Audio71214.access$5100(this.audio);
        this.audio.trackInfoReady = true;
        Audio71214.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
