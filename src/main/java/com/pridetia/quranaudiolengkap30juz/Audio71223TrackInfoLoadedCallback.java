/*
 * Completes a track-info lookup for one AudioItem on Audio71223: it removes dialog 3, clears
 * metadataTask and pendingItem, fills the info fields from the item and result, and shows dialog
 * 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71223TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio71223 activity;
    final AudioItem item;

    Audio71223TrackInfoLoadedCallback(Audio71223 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingItem = null;
        this.activity.infoTitle = this.item.title;
        // On a null result, artist, album and year are blanked so that values from an earlier
        // track do not carry over.
        if (info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoYear = info.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.infoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
