package com.pridetia.quranaudiolengkap30juz;

final class Audio71202TrackInfoCallbackImpl implements TrackInfoCallback {
    final AudioItem item;
    final Audio71202 audio;

    Audio71202TrackInfoCallbackImpl(Audio71202 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio71202.access$4600(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoYear = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoArtist = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio71202.access$4400(this.audio);
        this.audio.showingTrackInfo = true;
        Audio71202.access$4800(this.audio);
        // All trackInfo fields are filled in before the dialog is shown.
        this.audio.showDialog(2);
    }
}
