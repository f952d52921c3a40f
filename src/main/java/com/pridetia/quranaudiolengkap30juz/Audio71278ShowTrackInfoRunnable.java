/*
 * Closes dialog 3 and clears metadataTask and pendingTrackItem. It then sets every track info
 * field of the outer Audio71278, either from the item or to an empty string, resets
 * trackInfoScrollY to 0 and opens dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows only the item's own title and description, with every other track-info field blank.
 */
final class Audio71278ShowTrackInfoRunnable implements Runnable {
	final Audio71278 outer;
	final AudioItem item;

	Audio71278ShowTrackInfoRunnable(Audio71278 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.pendingTrackItem = null;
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
