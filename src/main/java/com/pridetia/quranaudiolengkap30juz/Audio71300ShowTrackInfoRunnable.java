/*
 * Closes dialog 3, clears infoTask and pendingTrackItem, and opens dialog 2 showing only the
 * item's title and description.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71300ShowTrackInfoRunnable implements Runnable {

    Audio71300ShowTrackInfoRunnable(Audio71300 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    final Audio71300 owner;

    final AudioItem item;

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // No fetched info is used on this path, so artist, album, year and shoutcast are blanked
        // rather than kept from an earlier item.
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
