package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows the item with every metadata field blanked, using only the item's own title and
 * description.
 */
final class Audio71316ShowTrackInfoRunnable
    implements Runnable
{
    final Audio71316 this$0;
    final AudioItem item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.gettingTrackInfoItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio71316ShowTrackInfoRunnable(Audio71316 audio71316, AudioItem audioItem)
    {
        this$0 = audio71316;
        item = audioItem;
    }
}
