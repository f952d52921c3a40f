/*
 * Clears artist, album, year, shoutcast text, scroll position and the pending task and item on the
 * Audio71317, sets its track-info title and description from the given item, then removes dialog 3
 * and shows dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class ResetTrackRunnable implements Runnable {
    final Audio71317 outer;
    final AudioItem item;

    ResetTrackRunnable(Audio71317 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.runningTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
