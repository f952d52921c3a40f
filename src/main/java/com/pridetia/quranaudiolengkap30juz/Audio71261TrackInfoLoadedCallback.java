package com.pridetia.quranaudiolengkap30juz;

/**
 * Fills the track info fields for the captured item, then shows dialog 2 in place of dialog 3.
 */
final class Audio71261TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result leaves artist, album and year empty rather than null, so only title and
        // description carry data.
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
        // Always cleared, because this callback never supplies it.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }

    final Audio71261 this$0;
    final AudioItem val$item;

    Audio71261TrackInfoLoadedCallback(Audio71261 audio71261, AudioItem audioitem)
    {
        this$0 = audio71261;
        val$item = audioitem;
    }
}
