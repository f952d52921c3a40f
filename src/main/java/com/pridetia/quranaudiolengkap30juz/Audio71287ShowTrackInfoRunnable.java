/*
 * Opens dialog 2 for the captured track with only its title and description. Artist, album, year
 * and shoutcast are set to empty strings.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71287ShowTrackInfoRunnable
        implements Runnable {
    final Audio71287 activity;
    final AudioItem track;

    Audio71287ShowTrackInfoRunnable(Audio71287 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed, and trackInfoTask and pendingTrackInfoItem are cleared, before any
        // field is written.
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.track.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        // The scroll offset is reset to 0 for each track shown.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
