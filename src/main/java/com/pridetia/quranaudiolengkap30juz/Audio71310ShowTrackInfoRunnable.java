/*
 * Runnable that shows dialog 2 with only the item's title and description. It closes dialog 3,
 * nulls trackInfoTask and pendingTrack, blanks artist, album, year and Shoutcast, and resets
 * trackInfoScrollY to 0 before setting showingTrackInfo.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71310ShowTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrack = null;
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

    Audio71310ShowTrackInfoRunnable(Audio71310 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    final Audio71310 owner;
    final AudioItem item;
}
