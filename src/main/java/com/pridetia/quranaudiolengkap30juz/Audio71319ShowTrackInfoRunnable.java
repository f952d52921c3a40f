/*
 * Opens dialog 2 for one item with no fetched details. After dialog 3 is removed and metadataTask
 * and pendingTrack are cleared, only the title and description come from the item and the other
 * fields are blank.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71319ShowTrackInfoRunnable implements Runnable {

	Audio71319ShowTrackInfoRunnable(Audio71319 outer,
			AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.pendingTrack = null;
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

	private final Audio71319 outer;
	private final AudioItem item;

}
