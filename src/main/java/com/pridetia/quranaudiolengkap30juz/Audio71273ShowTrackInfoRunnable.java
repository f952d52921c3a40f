package com.pridetia.quranaudiolengkap30juz;

final class Audio71273ShowTrackInfoRunnable implements Runnable {
    final Audio71273    this$0;
    final AudioItem     val$item;

    /**
     * Shows dialog 2 with only the item's title and description, leaving every other track field
     * blank.
     */
    @Override
    final public void run() {
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio71273ShowTrackInfoRunnable(final Audio71273 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

}
