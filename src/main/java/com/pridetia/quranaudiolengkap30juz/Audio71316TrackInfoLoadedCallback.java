package com.pridetia.quranaudiolengkap30juz;

/**
 * Title and description always come from the item, while artist, album and year come from
 * trackinfo.
 */
final class Audio71316TrackInfoLoadedCallback
    implements TrackInfoCallback
{
    final Audio71316 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.gettingTrackInfoItem = null;
        this$0.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoArtist = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog so the dialog is built with the flag already on.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio71316TrackInfoLoadedCallback(Audio71316 audio71316, AudioItem audioItem)
    {
        this$0 = audio71316;
        item = audioItem;
    }
}
