/*
 * Opens dialog 2 for an item with no fetched tags. It closes dialog 3, clears the owner's pending
 * task and item, and fills the info fields from the item's title and description only.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71202ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio71202 audio;

    Audio71202ShowTrackInfoRunnable(Audio71202 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackTask = null;
        this.audio.pendingTrack = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) is called.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
