package com.pridetia.quranaudiolengkap30juz;

/**
 * Fallback that shows only the title and description. Unlike the info callback, it clears the
 * pending item along with the task, before the fields are filled.
 */
final class Audio71262ShowTrackInfoRunnable implements Runnable {
    final Audio71262 activity;
    final AudioItem item;

    Audio71262ShowTrackInfoRunnable(Audio71262 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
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
