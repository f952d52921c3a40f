/*
 * Opens dialog 2 on Audio71234 for an AudioItem with no lookup result: it removes dialog 3, nulls
 * infoTask and pendingItem, and fills the fields from the item alone.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71234ShowTrackInfoRunnable
        implements Runnable {

    final AudioItem item;
    final Audio71234 owner;

    Audio71234ShowTrackInfoRunnable(Audio71234 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position restarts at 0 for each item shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
