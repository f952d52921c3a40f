/*
 * Fills the owner's track-info fields once a lookup for one item finishes. It then dismisses
 * dialog 3 and shows dialog 2; missing info leaves artist, album and year empty.
 */
package com.pridetia.quranaudiolengkap30juz;

final class TrackInfoResultCallback implements TrackInfoCallback {
    TrackInfoResultCallback(final Audio71266 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        // Clearing trackInfoTask and, further down, gettingTrackInfoItem marks the lookup as
        // finished on the owner.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Fields are assigned first, then the scroll position is reset and the dialog shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.gettingTrackInfoItem = null;
        owner.showDialog(2);
    }

    //
    // ----- Data Members -----
    //

    final Audio71266 owner;         // enclosing Audio71266 instance
    /**
     * Its title and description are shown whether or not track info arrived.
     */
    final AudioItem item;
}
