/*
 * Opens dialog 2 for the captured item using only its own title and description. Artist, album,
 * year and shoutcast are set to empty strings.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71280ShowTrackInfoRunnable implements Runnable {

    final Audio71280 owner;
    final AudioItem item;

    Audio71280ShowTrackInfoRunnable(Audio71280 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and drops trackInfoTask and pendingItem before any field changes.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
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
