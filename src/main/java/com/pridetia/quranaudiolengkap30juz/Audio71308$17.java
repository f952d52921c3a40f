package com.pridetia.quranaudiolengkap30juz;

final class Audio71308$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audio71308 activity;

    Audio71308$17(Audio71308 audio71308, AudioItem audioItem) {
        this.activity = audio71308;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio71308.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null.
        // infoReady is set before dialog 2 is shown.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audio71308.access$5100(this.activity);
        this.activity.infoReady = true;
        Audio71308.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
