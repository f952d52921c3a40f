package com.pridetia.quranaudiolengkap30juz;

final class Audio71228ShowTrackInfoRunnable implements Runnable {
    final Audio71228 owner;
    final AudioItem item;

    Audio71228ShowTrackInfoRunnable(Audio71228 jingleAndSurahPlayer, AudioItem audioItem) {
        owner = jingleAndSurahPlayer;
        item = audioItem;
	}

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.showMediaPlayerLayout();
        owner.resetStationScan();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showHideInfoIconAsNecessary();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
