package com.pridetia.quranaudiolengkap30juz;

/**
 * Fallback that shows only the item's own title and description, with every other field blank.
 */
final class Audio71223ShowTrackInfoRunnable implements Runnable {
    final Audio71223 this$0;
    final AudioItem val$item;

    Audio71223ShowTrackInfoRunnable(Audio71223 audio71223, AudioItem audioItem) {
        this.this$0 = audio71223;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.pendingItem = null;
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.infoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
