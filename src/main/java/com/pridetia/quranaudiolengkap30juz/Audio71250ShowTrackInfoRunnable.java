package com.pridetia.quranaudiolengkap30juz;

final class Audio71250ShowTrackInfoRunnable implements Runnable {
    final Audio71250 this$0;
    final AudioItem val$item;

    Audio71250ShowTrackInfoRunnable(Audio71250 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Same outcome as a successful lookup with no track info: title and description come from
        // the item and every other field is blank.
        this.this$0.removeDialog(3);
        this.this$0.metadataLoader = null;
        this.this$0.pendingTrack = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
