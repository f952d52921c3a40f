package com.pridetia.quranaudiolengkap30juz;

final class Audio71238TrackInfoLoadListener implements TrackInfoCallback {
    final Audio71238 activity;
    final AudioItem item;

    Audio71238TrackInfoLoadListener(Audio71238 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Closes dialog 3 and the loading dialog before opening dialog 2.
        this.activity.removeDialog(3);
        Audio71238.dismissLoadingDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio71238.bindTrackInfoFields(this.activity);
        this.activity.showingTrackInfo = true;
        Audio71238.refreshTrackInfoView(this.activity);
        this.activity.showDialog(2);
    }
}
