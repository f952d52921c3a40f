/*
 * Fills the owner's track-info fields from the item's title and description alone, blanks artist,
 * album, year and shoutcast, and clears the track-info task references before swapping dialog 3
 * for dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

/**
 * Implementation of {@link Runnable} that shows the track info
 * with empty artist, album and year
 */
final class ClearTrackInfoRunnable implements Runnable {
    final Audio71222 owner;
    final AudioItem item;


    ClearTrackInfoRunnable (final Audio71222 owner, final AudioItem item) {
this.owner = owner;
this.item = item;
    }

    @Override

    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The flag and all fields are set first, so they already hold these values when
        // showDialog(2) runs.
        owner.showDialog(2);
    }
}
