package com.pridetia.quranaudiolengkap30juz;

final class Audio71262$17 implements TrackInfoCallback {
    final Audio71262 activity;
    final AudioItem item;

    Audio71262$17(Audio71262 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.infoTitle = this.item.title;
        // A null result still opens the dialog. Empty strings are used so no field keeps the
        // previous track's value.
        if (info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoGenre = info.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // The comment field is always cleared, even when info is present.
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        this.activity.prepareTrackInfoView();
        this.activity.trackInfoShown = true;
        this.activity.updateTrackInfoView();
        this.activity.showDialog(2);
    }
}
