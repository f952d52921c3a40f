package com.pridetia.quranaudiolengkap30juz;

final class Audio71240TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final Audio71240 this$0;
    final AudioItem item;

    Audio71240TrackInfoLoadedCallback(Audio71240 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = item.title;
        // With no track info, the fields are blanked so values from an earlier track do not show.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
