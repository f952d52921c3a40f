/*
 * Opens the track-info dialog for one item using only the item's own title and description. run
 * clears the activity's task, pending item and scroll position, blanks artist, album, year and
 * Shoutcast text, then shows dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71227ShowTrackInfoRunnable implements Runnable {
    
    Audio71227ShowTrackInfoRunnable(Audio71227 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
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

    final Audio71227 audio;
    final AudioItem item;
}
