/*
 * Callback that takes the looked-up info for one item, stores it with the item's title and
 * description on the owner, clears the pending lookup and opens dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71216TrackInfoCallback implements TrackInfoCallback {
    final Audio71216 owner;
    final AudioItem item;

    Audio71216TrackInfoCallback(Audio71216 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set empty so no values
        // from an earlier item remain.
        if(trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is blanked in both branches.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
