package com.pridetia.quranaudiolengkap30juz;

final class Audio71228TrackInfoListener implements TrackInfoListener {
    final Audio71228 owner;
    final AudioItem item;

    Audio71228TrackInfoListener(Audio71228 jingleAndSurahPlayer, AudioItem audioItem) {
        owner = jingleAndSurahPlayer;
        item = audioItem;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.showMediaPlayerLayout();
        owner.trackInfoTitle = item.title;
        if (trackInfo == null) {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        } else {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showHideInfoIconAsNecessary();
        owner.showingTrackInfo = true;
        owner.resetStationScan();
        owner.showDialog(2);
    }

}
