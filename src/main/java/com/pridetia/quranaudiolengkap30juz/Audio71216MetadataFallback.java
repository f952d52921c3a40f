/*
 * Runnable that fills the owner's track-info fields from the item alone, with artist, album, year
 * and shoutcast set empty, then opens dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71216MetadataFallback implements Runnable {
    final Audio71216 owner;
    final AudioItem item;

    Audio71216MetadataFallback(Audio71216 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 goes and the task and pending item are cleared before dialog 2 opens.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
