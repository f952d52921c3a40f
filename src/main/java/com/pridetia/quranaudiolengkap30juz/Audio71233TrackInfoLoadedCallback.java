package com.pridetia.quranaudiolengkap30juz;

final class Audio71233TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio71233 this$0;

    final AudioItem val$item;

    Audio71233TrackInfoLoadedCallback(Audio71233 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result leaves the artist, album and year fields empty rather than null.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, whatever trackinfo holds.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog(2) is called.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
