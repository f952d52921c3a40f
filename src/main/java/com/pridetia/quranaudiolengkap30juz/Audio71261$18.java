package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows track info with only the item's title and description. The other fields are cleared so
 * values from an earlier item do not remain.
 */
final class Audio71261$18
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio71261.access$5300(this$0);
        Audio71261.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio71261.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio71261 this$0;
    final AudioItem val$item;

    Audio71261$18(Audio71261 audio71261, AudioItem audioitem)
    {
        this$0 = audio71261;
        val$item = audioitem;
    }
}
