/*
 * Callback for a finished track-info lookup on one AudioItem. It closes dialog 3 and drops the
 * activity's metadataTask and pendingTrackItem. It copies the item's title and description, plus
 * any fetched artist, album and year, into the shared trackInfo fields, then opens dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71311TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio71311 activity;

    Audio71311TrackInfoLoadedCallback(Audio71311 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
        // year empty, but the title and description still appear.
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is blank on this path whether or not trackInfo arrived.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Each new item opens the dialog scrolled back to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
