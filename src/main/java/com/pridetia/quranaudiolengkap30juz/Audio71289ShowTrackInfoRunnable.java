/*
 * Opens dialog 2 for the captured item using its title and description, with artist, album, year
 * and shoutcast empty.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71289ShowTrackInfoRunnable implements Runnable {

    final Audio71289 owner;
    final AudioItem item;

    Audio71289ShowTrackInfoRunnable(Audio71289 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and clears currentTask and pendingItem before writing the fields.
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll offset restarts at 0 for each item shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
