package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows dialog 2 for an item with no track info: only the title and description are filled, and other
 * fields are set empty.
 */
final class Audio71212ShowTrackInfoRunnable implements Runnable {

    final Audio71212 activity;

    final AudioItem item;

    Audio71212ShowTrackInfoRunnable(Audio71212 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
