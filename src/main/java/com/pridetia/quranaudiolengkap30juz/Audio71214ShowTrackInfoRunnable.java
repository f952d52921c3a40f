/*
 * Opens the track-info view for one item without fetched data, resetting the owner's fetch state,
 * blanked fields and scroll position before dialog 2 is shown.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71214ShowTrackInfoRunnable implements Runnable {
    final Audio71214 audio;
    final AudioItem item;

    Audio71214ShowTrackInfoRunnable(Audio71214 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the title and description filled in.
     */
    @Override
    public final void run() {
        // removeDialog discards dialog 3 rather than only hiding it.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Clearing the stored scroll offset keeps a previous track's position from carrying over.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
