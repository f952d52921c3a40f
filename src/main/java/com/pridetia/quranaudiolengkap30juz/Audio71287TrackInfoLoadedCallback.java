/*
 * Takes a TrackInfo result for the captured track, writes it into Audio71287's trackInfo fields
 * and shows dialog 2. Here pendingTrackInfoItem is cleared at the start, together with dialog 3
 * and trackInfoTask.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71287TrackInfoLoadedCallback
        implements TrackInfoCallback {
    final Audio71287 activity;
    final AudioItem track;

    Audio71287TrackInfoLoadedCallback(Audio71287 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.track.title;
        // A null result gives empty artist, album and year, while title and description still come
        // from the captured track.
        if (trackinfo != null) {
            this.activity.trackInfoArtist = trackinfo.artist;
            this.activity.trackInfoAlbum = trackinfo.album;
            this.activity.trackInfoYear = trackinfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast is always blank here, whatever the result holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
