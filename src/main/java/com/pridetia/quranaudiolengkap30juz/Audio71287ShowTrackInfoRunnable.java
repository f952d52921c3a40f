package com.pridetia.quranaudiolengkap30juz;

final class Audio71287ShowTrackInfoRunnable
        implements Runnable {
    final Audio71287 this$0;
    final AudioItem val$track;

    Audio71287ShowTrackInfoRunnable(Audio71287 whichAudio71286_Activity, AudioItem audioitem) {
        this.this$0 = whichAudio71286_Activity;
        this.val$track = audioitem;
    }

    @Override
    public final void run() {
        // This fallback shows the info dialog with only the track's title and description. Artist,
        // album, year and shoutcast are blanked, so no earlier track's values remain.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
