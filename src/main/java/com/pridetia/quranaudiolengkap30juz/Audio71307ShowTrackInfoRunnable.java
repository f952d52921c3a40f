/*
 * Runnable that shows dialog 2 for a track from the track alone. After closing dialog 3 and
 * nulling metadataTask and trackInfoItem, only infoTitle and infoDescription take the track's
 * values, and artist, album, year and Shoutcast are blanked.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71307ShowTrackInfoRunnable implements Runnable {
    final Audio71307 activity;
    final AudioItem track;

    Audio71307ShowTrackInfoRunnable(Audio71307 activity,  AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.trackInfoItem = null;
        this.activity.infoTitle = this.track.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.track.description;
        this.activity.infoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
