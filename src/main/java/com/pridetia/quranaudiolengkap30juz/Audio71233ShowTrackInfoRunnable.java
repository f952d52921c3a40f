package com.pridetia.quranaudiolengkap30juz;

final class Audio71233ShowTrackInfoRunnable
    implements Runnable
{

    final Audio71233 this$0;

    final AudioItem val$item;

    Audio71233ShowTrackInfoRunnable(Audio71233 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // Same outcome as a null TrackInfo: only the item's title and description are filled, and
        // the rest are empty.
        this$0.removeDialog(3);
        this$0.pendingTask = null;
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
}
