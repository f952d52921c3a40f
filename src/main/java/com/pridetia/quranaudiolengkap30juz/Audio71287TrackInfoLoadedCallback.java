package com.pridetia.quranaudiolengkap30juz;

final class Audio71287TrackInfoLoadedCallback
        implements TrackInfoCallback {
    final Audio71287 this$0;
    final AudioItem val$track;

    Audio71287TrackInfoLoadedCallback(Audio71287 whichAudio71286_Activity, AudioItem audioitem) {
        this.this$0 = whichAudio71286_Activity;
        this.val$track = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackInfoItem = null;
        // Title and description always come from the track itself, not from the fetched info.
        this.this$0.trackInfoTitle = this.val$track.title;
        // Without track info, artist, album and year become empty strings, so nothing from an
        // earlier track stays in the fields.
        if (trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
