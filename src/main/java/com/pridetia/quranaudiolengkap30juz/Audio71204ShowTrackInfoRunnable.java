/*
 * Opens Audio71204's info dialog for an item without track details: dialog 3 is removed, the
 * current task and pending item are cleared, and trackInfoScrollY is reset to 0.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71204ShowTrackInfoRunnable implements Runnable {
	final Audio71204 outer;

    final AudioItem item;

    Audio71204ShowTrackInfoRunnable(Audio71204 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
	    outer.removeDialog(3);
	    outer.currentTask = null;
	    outer.pendingItem = null;
	    outer.trackInfoTitle = item.title;
	    // All external fields are blanked, so only the item's title and description are shown.
	    outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;
	    outer.trackInfoScrollY = 0;
	    outer.showingTrackInfo = true;
	    outer.showDialog(2);
    }
}
