/*
 * Shows dialog 2 for an item using only its own title and description: dialog 3 is removed,
 * currentMetadataTask and trackInfoItem are cleared, the other fields are blanked and the scroll
 * is reset to 0.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71259ShowTrackInfoRunnable implements Runnable {
    final Audio71259 outer;
    final AudioItem item;

    Audio71259ShowTrackInfoRunnable(Audio71259 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.currentMetadataTask = null;
        outer.trackInfoItem = null;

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
