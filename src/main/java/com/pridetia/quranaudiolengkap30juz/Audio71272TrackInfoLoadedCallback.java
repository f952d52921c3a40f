package com.pridetia.quranaudiolengkap30juz;

final class Audio71272TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio71272 this$0;

    Audio71272TrackInfoLoadedCallback(Audio71272 activity, AudioItem item) {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Callback for the track-info request of a single item.
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.trackInfoItem = null;

        this$0.trackInfoTitle = item.title;
        // Without track info, artist, album and year are cleared so no values from an earlier item
        // show. Title and description always come from the item.
        if ( trackInfo!=null ) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;

        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;

        // All fields are assigned before dialog 2 is shown, so it finds them already in place.
        this$0.showDialog( 2 );
    }


    final AudioItem item;
}
