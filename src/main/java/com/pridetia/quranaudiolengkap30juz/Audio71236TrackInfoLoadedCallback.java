package com.pridetia.quranaudiolengkap30juz;

final class Audio71236TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio71236 this$0;
    final AudioItem item;

    Audio71236TrackInfoLoadedCallback(Audio71236 this$0, AudioItem audioItem) {
        super();

        this.this$0 = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingInfoItem = null;
        // The title always comes from the item, even when trackInfo is present.
        this$0.infoTitle = this.item.title;

        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        }
        else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }

        this$0.infoShoutcast = "";
        this$0.infoDescription = this.item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog(2) runs.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
