package com.pridetia.quranaudiolengkap30juz;

final class Audio71276ShowTrackInfoRunnable implements Runnable
{
    final Audio71276 owner;
    final AudioItem item;

    Audio71276ShowTrackInfoRunnable(Audio71276 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.currentInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
