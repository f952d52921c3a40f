/*
 * Shows dialog 2 for one item using only its title and description: dialog 3 is discarded,
 * currentTask and pendingItem are cleared, the other fields are blanked and infoScrollY is reset.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71221ShowTrackInfoRunnable implements Runnable {
    final Audio71221 activity;
    final AudioItem item;

    Audio71221ShowTrackInfoRunnable(Audio71221 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.infoScrollY = 0;
        // Every field is assigned before showDialog(2) is called.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
