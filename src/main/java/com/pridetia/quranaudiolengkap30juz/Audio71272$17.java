package com.pridetia.quranaudiolengkap30juz;

final class Audio71272$17 implements TrackInfoListener {
    final Audio71272 this$0;

    Audio71272$17(Audio71272 activity, AudioItem item) {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Callback for the track-info request of a single item.
        this$0.removeDialog(3);
        Audio71272.access$5300(this$0);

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

        Audio71272.access$5100(this$0);
        this$0.showingTrackInfo = true;

        Audio71272.access$5500(this$0);
        // All fields are assigned before dialog 2 is shown, so it finds them already in place.
        this$0.showDialog( 2 );
    }


    final AudioItem item;
}
