package com.pridetia.quranaudiolengkap30juz;

/**
 * Fallback that shows only the title and location. Unlike the info callback, it updates the view
 * right after clearing, before the fields are filled.
 */
final class Audio71262$18 implements Runnable {
    final Audio71262 activity;
    final AudioItem item;

    Audio71262$18(Audio71262 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.updateTrackInfoView();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        this.activity.prepareTrackInfoView();
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
