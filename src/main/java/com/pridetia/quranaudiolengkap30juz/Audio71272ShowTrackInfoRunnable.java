package com.pridetia.quranaudiolengkap30juz;

/**
 * Fallback that shows the item's own title and description with all other track-info fields empty.
 */
final class Audio71272ShowTrackInfoRunnable implements Runnable {
    final Audio71272 this$0;

    Audio71272ShowTrackInfoRunnable(Audio71272 activity, AudioItem item) {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the listener in Audio71272TrackInfoLoadedCallback.
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.trackInfoItem = null;

        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog( 2 );
    }

    final AudioItem item;
}
