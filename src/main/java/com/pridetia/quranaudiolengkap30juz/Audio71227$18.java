package com.pridetia.quranaudiolengkap30juz;

final class Audio71227$18 implements Runnable {
    
    Audio71227$18(Audio71227 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Views are refreshed right after the reset, before the title and description are set, and
        // are not refreshed again here.
        audio.updateTrackInfoViews();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio71227 audio;
    final AudioItem item;
}
