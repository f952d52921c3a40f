/*
 * Receives the loaded TrackInfo for one AudioItem and shows it in dialog 2 on Audio71238. Title
 * and description come from the item; artist, album and year come from trackInfo, or become empty
 * strings when it is null; trackInfoShoutcast is always blanked and trackInfoScrollY reset to 0.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71238TrackInfoLoadListener implements TrackInfoCallback {
    final Audio71238 activity;
    final AudioItem item;

    Audio71238TrackInfoLoadListener(Audio71238 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 and clears the running task before opening dialog 2.
        this.activity.removeDialog(3);
        this.activity.currentTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // Example: a null trackInfo gives the same field values as Audio71238TrackInfoFallback.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
