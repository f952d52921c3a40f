/*
 * Closes DIALOG_GETTING_TRACK_INFO and drops currentInfoTask and pendingTrackItem. It then fills
 * the owner's track info fields from the item alone and opens DIALOG_TRACK_INFO.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71276ShowTrackInfoRunnable implements Runnable
{
    final Audio71276 owner;
    final AudioItem item;

    Audio71276ShowTrackInfoRunnable(Audio71276 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio71276.DIALOG_GETTING_TRACK_INFO);
        owner.currentInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings so values from an earlier
        // track do not remain.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio71276.DIALOG_TRACK_INFO);
    }
}
