/*
 * Receives the finished track-info lookup for one AudioItem: it drops dialog 3, clears the
 * activity's pending task and item, fills its track-info fields from the item and result, then
 * shows dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

/**
 * Implementation of {@link TrackInfoCallback} to handle
 * the result of loading track info
 */
final class Audio71222TrackInfoResultListener implements TrackInfoCallback {
    final Audio71222 owner;
    final AudioItem item;

    Audio71222TrackInfoResultListener (final Audio71222 owner, final AudioItem item) {
this.owner = owner;
this.item = item;
    }

    @Override

    public final void onTrackInfo(final TrackInfo ti) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        // A null result still shows dialog 2, with artist, album and year set to empty strings.
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
