package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows only the item's title and description, with the other fields blank. Unlike
 * Audio71281TrackInfoLoadedCallback, it prepares the dialog before setting the fields.
 */
final class Audio71281ShowTrackInfoRunnable implements Runnable {
    final Audio71281 owner;
    final AudioItem item;
    Audio71281ShowTrackInfoRunnable(Audio71281 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
