package com.pridetia.quranaudiolengkap30juz;

final class Audio71307ShowTrackInfoRunnable implements Runnable {
    final Audio71307 this$0;
    final AudioItem val$track;

    Audio71307ShowTrackInfoRunnable(Audio71307 audio,  AudioItem audioItem) {
        this.this$0 = audio;
        this.val$track = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that uses only the track's own title and description. Artist, album, year and
        // shoutcast are blanked so nothing from an earlier track shows.
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.infoTitle = this.val$track.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$track.description;
        this.this$0.infoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
