package com.pridetia.quranaudiolengkap30juz;

/**
 * Fallback that shows the item's own title and description with all other track-info fields empty.
 */
final class Audio71272$18 implements Runnable {
    final Audio71272 this$0;

    Audio71272$18(Audio71272 activity, AudioItem item) {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the listener in Audio71272$17, except access$5500 runs before the fields
        // are assigned.
        this$0.removeDialog(3);
        Audio71272.access$5300(this$0);
        
        Audio71272.access$5500(this$0);

        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio71272.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog( 2 );
    }

    final AudioItem item;
}
