package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows the info dialog with only the item's title and description. Every other field is blanked,
 * as when no TrackInfo is available.
 */
final class Audio71260$18 implements Runnable {

    Audio71260$18(Audio71260 audio71260, AudioItem audioitem) {
        audio = audio71260;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio71260.access$5300(audio);
        Audio71260.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio71260.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final AudioItem item;
    final Audio71260 audio;
}
