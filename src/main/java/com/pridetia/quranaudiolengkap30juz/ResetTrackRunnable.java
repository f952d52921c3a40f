package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows the info dialog with only the item's own title and description, blanking the other fields.
 */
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
        Audio71317.dismissLoadingState(outer);
        Audio71317.prepareTrackDisplay(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields must be assigned before this so the views show this item.
        Audio71317.updateTrackViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
