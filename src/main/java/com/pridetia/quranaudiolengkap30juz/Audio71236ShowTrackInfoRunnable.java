package com.pridetia.quranaudiolengkap30juz;

final class Audio71236ShowTrackInfoRunnable implements Runnable {
    final Audio71236 this$0;
    final AudioItem item;

    Audio71236ShowTrackInfoRunnable(Audio71236 this$0, AudioItem audioItem) {
        super();

        this.this$0 = this$0;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback path. It opens the same dialog 2 but fills in only the item's title and
        // description.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingInfoItem = null;
        this$0.infoTitle = this.item.title;
        // Blank these so values from an earlier track are not shown.
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = this.item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
