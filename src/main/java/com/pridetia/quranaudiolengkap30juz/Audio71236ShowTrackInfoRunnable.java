/*
 * Opens dialog 2 on Audio71236 for an AudioItem with no lookup result: dialog 3 is removed,
 * infoTask and pendingInfoItem are nulled, and the info fields are set from the item.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71236ShowTrackInfoRunnable implements Runnable {
    final Audio71236 activity;
    final AudioItem item;

    Audio71236ShowTrackInfoRunnable(Audio71236 activity, AudioItem item) {
        super();

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingInfoItem = null;
        activity.infoTitle = this.item.title;
        // Artist, album, year and shoutcast are empty because nothing was looked up.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = this.item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
