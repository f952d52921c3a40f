package com.pridetia.quranaudiolengkap30juz;

final class Audio71301$18
    implements Runnable
{

    final Audio71301 outer;
    final AudioItem item;

    Audio71301$18(Audio71301 audio71301, AudioItem audioitem)
    {
        outer = audio71301;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio71301.access$5300(outer);
        Audio71301.access$5500(outer);
        outer.trackInfoTitle = item.title;
        // These fields are blanked so values from an earlier track do not remain in the dialog.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio71301.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
