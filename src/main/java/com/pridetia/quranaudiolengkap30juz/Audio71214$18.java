package com.pridetia.quranaudiolengkap30juz;

final class Audio71214$18 implements Runnable {
    final Audio71214 audio;
    final AudioItem item;

    Audio71214$18(Audio71214 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Shows dialog 2 with only the title and location filled in. Unlike the TrackInfoCallback
     * version, access$5500 runs before the fields are set.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio71214.access$5300(this.audio);
        Audio71214.access$5500(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoLocation = this.item.location;
        Audio71214.access$5100(this.audio);
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
