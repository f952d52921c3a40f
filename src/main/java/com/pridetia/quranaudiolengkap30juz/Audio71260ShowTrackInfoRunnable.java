/*
 * Opens dialog 2 for an item using only its own title and description, after removing dialog 3 and
 * clearing pendingTrackInfoTask and pendingTrackInfoItem; the remaining fields are blanked and the
 * scroll is set to 0.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71260ShowTrackInfoRunnable implements Runnable {

    Audio71260ShowTrackInfoRunnable(Audio71260 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingTrackInfoTask = null;
        audio.pendingTrackInfoItem = null;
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

    final AudioItem item;
    final Audio71260 audio;
}
