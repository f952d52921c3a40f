package com.pridetia.quranaudiolengkap30juz;

/**
 * Fills the track-info fields for one item, replacing dialog 3 with dialog 2.
 */
final class Audio71223TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio71223 this$0;
    final AudioItem val$item;

    Audio71223TrackInfoLoadedCallback(Audio71223 audio71223, AudioItem audioItem) {
        this.this$0 = audio71223;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.pendingItem = null;
        this.this$0.infoTitle = this.val$item.title;
        // A null result blanks artist, album and year, so values from an earlier track never carry
        // over.
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoYear = info.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        // Always cleared here, whatever the result.
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.infoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        // Shown last, after every field is set and showingTrackInfo is true.
        this.this$0.showDialog(2);
    }
}
