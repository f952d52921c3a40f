/*
 * Opens info dialog 2 for one item without fetched details: dialog 3 is removed, the activity's
 * task and pending item are cleared, and the shared trackInfo fields are set before showDialog(2).
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71311ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio71311 activity;

    Audio71311ShowTrackInfoRunnable(Audio71311 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows only the item's title and description.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Nulled here as on the loaded path, so no request stays recorded.
        this.activity.metadataTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Each item starts scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
