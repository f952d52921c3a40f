/*
 * Opens dialog 2 for an item with no fetched tags. Dialog 3 is closed, the owner's loader and
 * pending item are cleared, and only the title and description come from the item.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71205ShowTrackInfoRunnable
implements Runnable {

Audio71205ShowTrackInfoRunnable(Audio71205 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
}

@Override
public final void run() {
    owner.removeDialog(3);
    owner.trackInfoLoader = null;
    owner.pendingTrackInfoItem = null;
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

final Audio71205 owner;
final AudioItem item;
}
