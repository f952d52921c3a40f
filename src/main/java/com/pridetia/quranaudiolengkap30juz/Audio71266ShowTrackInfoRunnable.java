/*
 * Fills the Audio71266 owner's track-info fields from the AudioItem alone, with artist, album,
 * year and shoutcast left blank, then swaps dialog 3 for dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71266ShowTrackInfoRunnable implements Runnable {
    Audio71266ShowTrackInfoRunnable(final Audio71266 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // The pending item is cleared before the fields are set, unlike TrackInfoResultCallback.
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Blanking these keeps values from an earlier track out of the fields.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Called only after showingTrackInfo and every field are set.
        owner.showDialog(2);
    }

    //
    // ----- Data Members -----
    //

    final Audio71266 owner;     // enclosing Audio71266 instance
    final AudioItem item;
}
