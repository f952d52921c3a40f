/*
 * Closes dialog 3, clears the owner's current task and pending track item, and opens dialog 2
 * showing only the item's title and description.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71298ShowTrackInfoRunnable
    implements Runnable
{

    final Audio71298 owner;
    final AudioItem item;

    Audio71298ShowTrackInfoRunnable(Audio71298 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.currentTask = null;
            owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked here because this path has no fetched
        // track info to use.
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
