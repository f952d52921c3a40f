package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows the track info dialog with only the item's
 * title and description.
 */
final class Audio71269TrackInfoFallback implements Runnable {
    private final Audio71269 owner;
    private final AudioItem item;

    Audio71269TrackInfoFallback(Audio71269 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        // Every field besides title and description is cleared, so values from an earlier track
        // are not shown.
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
