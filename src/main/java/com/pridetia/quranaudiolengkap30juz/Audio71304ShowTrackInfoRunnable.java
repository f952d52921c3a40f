/*
 * Runnable that shows dialog 2 for an AudioItem with no looked-up details. After closing dialog 3
 * and nulling trackInfoTask and trackInfoItem, it sets title and description from the item and
 * blanks year, artist, album and Shoutcast.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71304ShowTrackInfoRunnable
        implements Runnable
{
    final Audio71304 owner;
    final AudioItem item;


    Audio71304ShowTrackInfoRunnable(Audio71304 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoYear = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
