package com.pridetia.quranaudiolengkap30juz;

final class Audio71206ShowTrackInfoRunnable implements Runnable {
    final Audio71206 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same result as a track info callback with no info: only title and description come
        // from the item, and every other field is empty.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingInfoItem = null;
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

    Audio71206ShowTrackInfoRunnable(Audio71206 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

}
