/*
 * Turns an optional TrackInfo for one item into Audio71250's trackInfo fields, then opens dialog
 * 2. Title and description always come from the item itself, and the result supplies only artist,
 * album and year.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71250TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio71250 activity;
    final AudioItem item;

    Audio71250TrackInfoLoadedCallback(Audio71250 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.metadataLoader = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result gives empty artist, album and year; a non-null one is copied field by
        // field, so any null inside it passes through.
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
        // pendingTrack is cleared only after every display field is set, and showDialog(2) stays
        // last.
        this.activity.pendingTrack = null;
        this.activity.showDialog(2);
    }
}
