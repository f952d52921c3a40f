/*
 * Handles a finished track info lookup for the owning Audio71269: it removes dialog 3, clears the
 * owner's pending lookup fields, copies title, artist, album, year and description into the owner,
 * and shows dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

/**
 * Fills in and shows the track info dialog once track information has been loaded.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
    private final Audio71269 owner;
    TrackInfoLoadCallback(Audio71269 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * A null trackInfo leaves artist, album and year empty, while title and description still come
     * from the item; the shoutcast text is always cleared and scroll reset to 0.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;

        owner.trackInfoTitle = item.title;

        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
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

    private final AudioItem item;
}
