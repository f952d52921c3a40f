package com.pridetia.quranaudiolengkap30juz;

/**
 * Fallback that shows only the item's own title and description, with every other field blank.
 */
final class Audio71223$18 implements Runnable {
    final Audio71223 this$0;
    final AudioItem val$item;

    Audio71223$18(Audio71223 audio71223, AudioItem audioItem) {
        this.this$0 = audio71223;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio71223.access$5300(this.this$0);
        // Called here before the fields are set, unlike the listener, which sets the fields first.
        Audio71223.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio71223.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
