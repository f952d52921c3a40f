package com.pridetia.quranaudiolengkap30juz;

final class Audio71307TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio71307 this$0;
    final AudioItem val$track;

    Audio71307TrackInfoLoadedCallback(Audio71307 audio,  AudioItem audioItem) {
        this.this$0 = audio;
        this.val$track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo gives empty artist, album
        // and year, so no text from an earlier track remains.
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.infoTitle = this.val$track.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$track.description;
        this.this$0.infoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
