package com.pridetia.quranaudiolengkap30juz;

final class Audio71240ShowTrackInfoRunnable
    implements Runnable
{

    final Audio71240 this$0;
    final AudioItem item;

    Audio71240ShowTrackInfoRunnable(Audio71240 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoItem = null;
        // Only the title and description come from the item. The other fields are blanked so
        // values from an earlier track are not shown.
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
}
