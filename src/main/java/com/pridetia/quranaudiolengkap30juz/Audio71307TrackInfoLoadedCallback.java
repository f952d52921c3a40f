/*
 * Callback that shows dialog 2 for a track once a TrackInfo result, possibly null, arrives. It
 * closes dialog 3, nulls metadataTask and trackInfoItem, and takes infoTitle and infoDescription
 * from the track.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71307TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio71307 activity;
    final AudioItem track;

    Audio71307TrackInfoLoadedCallback(Audio71307 activity,  AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.trackInfoItem = null;
        this.activity.infoTitle = this.track.title;
        // Only a non-null trackInfo supplies artist, album and year. Null blanks them, which gives
        // the same fields as Audio71307ShowTrackInfoRunnable.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.track.description;
        this.activity.infoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
