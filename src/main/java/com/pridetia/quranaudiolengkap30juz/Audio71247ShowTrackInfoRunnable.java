/*
 * Fallback that swaps dialog 3 for dialog 2, filled with the item's title and description and
 * nothing fetched.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71247ShowTrackInfoRunnable implements Runnable {
	final Audio71247 outer;
	final AudioItem item;

	Audio71247ShowTrackInfoRunnable(Audio71247 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Both pending references are cleared first, so no lookup stays marked in progress.
		outer.trackInfoTask = null;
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
