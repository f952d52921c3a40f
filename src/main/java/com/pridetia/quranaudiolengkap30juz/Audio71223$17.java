package com.pridetia.quranaudiolengkap30juz;

/**
 * Fills the track-info fields for one item, replacing dialog 3 with dialog 2.
 */
final class Audio71223$17 implements TrackInfoListener {
    final Audio71223 this$0;
    final AudioItem val$item;

    Audio71223$17(Audio71223 audio71223, AudioItem audioItem) {
        this.this$0 = audio71223;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audio71223.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result blanks artist, album and year, so values from an earlier track never carry
        // over.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared here, whatever the result.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio71223.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio71223.access$5500(this.this$0);
        // Shown last, after every field is set and showingTrackInfo is true.
        this.this$0.showDialog(2);
    }
}
