/*
 * Runnable bound to one Audio71231 activity and one item that resets the activity's track-info
 * state and opens dialog 2 for that item.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71231ShowTrackInfoRunnable implements Runnable {
    final Audio71231 audio;
    final AudioItem item;

    Audio71231ShowTrackInfoRunnable(Audio71231 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Opens dialog 2 with only the item's own title and description; no lookup result is used.
        this.audio.removeDialog(3);

        // The task and the pending item are both cleared before any field is filled, in the same
        // order as the loaded callback.
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;

        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        this.audio.trackInfoScrollY = 0;

        // The flag is set before showDialog(2) is called, matching the loaded callback, so both
        // paths leave the activity in the same state.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
