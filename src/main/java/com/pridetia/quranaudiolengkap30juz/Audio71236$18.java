package com.pridetia.quranaudiolengkap30juz;

final class Audio71236$18 implements Runnable {
    final Audio71236 this$0;
    final AudioItem item;

    Audio71236$18(Audio71236 this$0, AudioItem audioItem) {
        super();

        this.this$0 = this$0;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback path. It opens the same dialog 2 but fills in only the item's title and
        // description.
        this$0.removeDialog(3);
        Audio71236.access$5300(this$0);
        Audio71236.access$5500(this$0);
        this$0.infoTitle = this.item.track;
        // Blank these so values from an earlier track are not shown.
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = this.item.stationDescription;
        Audio71236.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
