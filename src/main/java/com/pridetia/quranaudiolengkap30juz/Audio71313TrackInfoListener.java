/*
 * Callback that runs when track info arrives: it closes dialog 3 and clears the activity's pending
 * request fields. It then copies the item's title and description, plus the info's artist, album
 * and year, into the activity and shows dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71313TrackInfoListener implements TrackInfoCallback {
    final Audio71313 activity;
    final AudioItem mediaItem;

    Audio71313TrackInfoListener(Audio71313 activity, AudioItem mediaItem) {
        this.activity = activity;
        this.mediaItem = mediaItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = mediaItem.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than left null.
        if (trackinfo != null) {
            this.activity.trackInfoArtist = trackinfo.artist;
            this.activity.trackInfoAlbum = trackinfo.album;
            this.activity.trackInfoYear = trackinfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.mediaItem.description;
        this.activity.trackInfoScrollY = 0;
        // This flag is set before dialog 2 is shown.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
