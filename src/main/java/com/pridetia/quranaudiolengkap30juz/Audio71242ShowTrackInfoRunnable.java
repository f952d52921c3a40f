/*
 * Opens dialog 2 for one AudioItem with no fetched data: after closing dialog 3 and clearing
 * metadataTask and pendingItem, it sets title and description from the item, empties the other
 * fields and resets trackInfoScrollY to 0.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71242ShowTrackInfoRunnable implements Runnable {

    final Audio71242 audio;
    final AudioItem item;

    Audio71242ShowTrackInfoRunnable(Audio71242 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
