package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows the info dialog with only item's title and description. Every fetched field is blanked, as
 * when no metadata is available.
 */
final class Audio71242$18 implements Runnable {

    final Audio71242 audio;
    final AudioItem item;

    Audio71242$18(Audio71242 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio71242.access$5300(audio);
        Audio71242.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio71242.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
