package com.pridetia.quranaudiolengkap30juz;

final class Audio71250TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio71250 this$0;
    final AudioItem val$item;

    Audio71250TrackInfoLoadedCallback(Audio71250 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so only one of them is up at a time.
        this.this$0.removeDialog(3);
        this.this$0.metadataLoader = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo blanks artist, album and year, so none of them is left over from an
        // earlier track.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, since only the item's own title and description are known here.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrack = null;
        this.this$0.showDialog(2);
    }
}
