/*
 * Completes a track-info request for one item without fetched data: it discards dialog 3, drops
 * metadataTask and pendingItem, fills the info fields and opens dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

/**
 * Fallback that shows only the item's own title and description, with every other field blank.
 */
final class Audio71223ShowTrackInfoRunnable implements Runnable {
    final Audio71223 activity;
    final AudioItem item;

    Audio71223ShowTrackInfoRunnable(Audio71223 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // removeDialog discards dialog 3 rather than only hiding it, so a later showDialog(3)
        // builds it anew.
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingItem = null;
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.infoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
