package com.pridetia.quranaudiolengkap30juz;

final class Audio71276TrackInfoLoadedCallback
    implements TrackInfoCallback
{
    final Audio71276 owner;

    final AudioItem item;

    Audio71276TrackInfoLoadedCallback(Audio71276 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.currentInfoTask = null;
        owner.trackInfoTitle = item.title;
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
