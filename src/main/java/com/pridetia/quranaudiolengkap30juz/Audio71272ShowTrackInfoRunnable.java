/*
 * Fills the Audio71272 owner's track-info fields from the AudioItem alone and blanks artist,
 * album, year and shoutcast, then swaps dialog 3 for dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71272ShowTrackInfoRunnable implements Runnable {
    final Audio71272 activity;

    Audio71272ShowTrackInfoRunnable(Audio71272 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the listener in Audio71272TrackInfoLoadedCallback.
        activity.removeDialog(3);
        // Both references are dropped before any field is filled.
        activity.pendingTask = null;
        activity.trackInfoItem = null;

        activity.trackInfoTitle = item.title;
        // Blanking these keeps values from an earlier track out of the fields.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog( 2 );
    }

    final AudioItem item;
}
