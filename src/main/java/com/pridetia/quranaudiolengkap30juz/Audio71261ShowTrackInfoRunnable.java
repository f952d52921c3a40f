package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows track info with only the item's title and description. The other fields are cleared so
 * values from an earlier item do not remain.
 */
final class Audio71261ShowTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.currentTask = null;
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

    final Audio71261 this$0;
    final AudioItem val$item;

    Audio71261ShowTrackInfoRunnable(Audio71261 audio71261, AudioItem audioitem)
    {
        this$0 = audio71261;
        val$item = audioitem;
    }
}
