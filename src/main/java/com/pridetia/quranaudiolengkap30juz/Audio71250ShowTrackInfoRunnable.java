/*
 * Opens dialog 2 for one item using only its own title and description, with no fetched metadata;
 * the loader and pending track are dropped before the dialog is shown.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71250ShowTrackInfoRunnable implements Runnable {
    final Audio71250 activity;
    final AudioItem item;

    Audio71250ShowTrackInfoRunnable(Audio71250 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.metadataLoader = null;
        this.activity.pendingTrack = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll position is reset so an offset from an earlier view is not carried over.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
