/*
 * Shows the track info dialog for one AudioItem using only its title and description: run closes
 * dialog 3, drops the owner's pending task and item, and opens dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71237ShowTrackInfoRunnable
        implements Runnable {

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingItem = null;


        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are set to empty strings so no values from an earlier
        // track are carried over.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    final Audio71237 owner;

    Audio71237ShowTrackInfoRunnable(Audio71237 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    final AudioItem item;
}
