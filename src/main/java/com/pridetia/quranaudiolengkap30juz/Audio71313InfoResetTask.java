/*
 * Runnable that fills the activity's track-info fields from the media item alone, leaving artist,
 * album, year and shoutcast blank, then shows dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71313InfoResetTask implements Runnable {
    final Audio71313 activity;
    final AudioItem mediaItem;

    Audio71313InfoResetTask(Audio71313 activity, AudioItem mediaItem) {
        this.activity = activity;
        this.mediaItem = mediaItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Clearing the task and the pending item leaves the activity with no track-info request in
        // progress once this runs.
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = mediaItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = mediaItem.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
