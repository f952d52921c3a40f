package com.pridetia.quranaudiolengkap30juz;

final class Audio71273TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio71273    this$0;
    final AudioItem     val$item;

    /**
     * Replaces dialog 3 with dialog 2. Title and description always come from the item; null
     * metadata leaves artist, album and year blank.
     */
    @Override
    final public void onTrackInfo(final TrackInfo metadata) {
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        if (metadata != null) {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio71273TrackInfoLoadedCallback(final Audio71273 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

}
