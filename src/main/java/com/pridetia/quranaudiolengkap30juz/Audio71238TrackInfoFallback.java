package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows track info from the item alone, with the fetched fields blank.
 */
final class Audio71238TrackInfoFallback implements Runnable {
    final Audio71238 activity;
    final AudioItem item;

    Audio71238TrackInfoFallback(Audio71238 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio71238.dismissLoadingDialog(this.activity);
        // Unlike Audio71238TrackInfoLoadListener, this refreshes the view before the fields are filled.
        Audio71238.refreshTrackInfoView(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio71238.bindTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
