/*
 * Fallback for Audio71238 that closes dialog 3, clears currentTask and pendingItem, and fills the
 * info fields before showing dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows track info from the item alone, with the fetched fields blank.
 */
final class Audio71238TrackInfoFallback implements Runnable {
    final Audio71238 activity;
    final AudioItem item;

    Audio71238TrackInfoFallback(Audio71238 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Audio71238TrackInfoLoadListener clears the same two fields, so either path leaves them
        // null.
        this.activity.currentTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // The flag and every info field are set before showDialog(2) runs.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
