package com.pridetia.quranaudiolengkap30juz;

final class Audio71301$17
    implements TrackInfoListener
{

    final Audio71301 outer;
    final AudioItem item;

    Audio71301$17(Audio71301 audio71301, AudioItem audioitem)
    {
        outer = audio71301;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // Dialog 3 is removed rather than dismissed, so it is built anew the next time it is
        // shown.
        outer.removeDialog(3);
        Audio71301.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track never
        // appear in dialog 2.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio71301.access$5100(outer);
        // The flag is set before showDialog(2). Title and description always come from the item,
        // never from trackInfo.
        outer.showingTrackInfo = true;
        Audio71301.access$5500(outer);
        outer.showDialog(2);
    }
}
