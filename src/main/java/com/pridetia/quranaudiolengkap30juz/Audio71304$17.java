package com.pridetia.quranaudiolengkap30juz;

final class Audio71304$17
        implements TrackInfoListener

{
    final Audio71304 owner;
    final AudioItem item;


    Audio71304$17(Audio71304 audio71304, AudioItem audioitem)
    {
        owner = audio71304;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. All info fields are set before
        // updateTrackDisplay so the dialog shows the new values.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.infoTitle = item.title;
        if(trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else
        {
            // Cleared when no track info arrives, so values from a previous track are not shown.
            owner.infoYear = "";
            owner.infoArtist = "";
            owner.infoAlbum = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.updateTrackDisplay();
        owner.showingTrackInfo = true;
        owner.refreshTrackList();
        owner.showDialog(2);
    }
}
