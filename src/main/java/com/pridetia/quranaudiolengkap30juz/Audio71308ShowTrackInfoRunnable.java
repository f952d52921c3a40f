package com.pridetia.quranaudiolengkap30juz;

final class Audio71308ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio71308 activity;

    Audio71308ShowTrackInfoRunnable(Audio71308 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback when no track info arrives: only title and description are filled, the other fields
        // are left blank, and showingTrackInfo is set before dialog 2.
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
