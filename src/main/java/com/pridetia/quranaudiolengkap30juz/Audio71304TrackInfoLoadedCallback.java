package com.pridetia.quranaudiolengkap30juz;

final class Audio71304TrackInfoLoadedCallback
        implements TrackInfoCallback

{
    final Audio71304 owner;
    final AudioItem item;


    Audio71304TrackInfoLoadedCallback(Audio71304 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. All info fields are set before the
        // dialog is shown, so it shows the new values.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            // Cleared when no track info arrives, so values from a previous track are not shown.
            owner.trackInfoYear = "";
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
