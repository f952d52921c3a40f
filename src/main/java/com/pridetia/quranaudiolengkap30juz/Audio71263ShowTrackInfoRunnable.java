/*
 * Fallback on Audio71263 that removes dialog 3 and clears infoLoadTask and pendingTrackInfoItem.
 * It then refills the track fields before showing dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows dialog 2 with only the item's title and description, leaving the other track fields blank.
 */
final class Audio71263ShowTrackInfoRunnable implements Runnable {
    final Audio71263 audio;
    final AudioItem item;

    Audio71263ShowTrackInfoRunnable(Audio71263 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.infoLoadTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset restarts at 0 for each item shown.
        audio.trackInfoScrollY = 0;
        // Set only after every field is filled, just before showDialog(2).
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
