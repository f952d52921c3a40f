/*
 * Callback for a finished track-info fetch. It closes dialog 3 and clears infoTask and
 * pendingTrackItem so the fetch no longer counts as pending. It then copies the item's title and
 * description and any fetched artist, album and year, and opens dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71300TrackInfoLoadedCallback implements TrackInfoCallback {

    Audio71300TrackInfoLoadedCallback(Audio71300 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    final Audio71300 owner;

    final AudioItem item;

    /* (non-Javadoc)
     * @see TrackInfoCallback#onTrackInfo(TrackInfo)
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingTrackItem = null;
        // set up dlg with basic data
        owner.trackInfoTitle = item.title;
        // A null info still leads to the dialog, with artist, album and year set to empty strings.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is cleared on both branches, and the scroll offset is reset to 0.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // The flag is set before showDialog runs.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
