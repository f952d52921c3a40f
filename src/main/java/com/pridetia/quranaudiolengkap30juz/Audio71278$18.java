package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows only the item's own title and description, with every other track-info field blank.
 */
final class Audio71278$18 implements Runnable {
	final Audio71278 outer;
	final AudioItem item;

	Audio71278$18(Audio71278 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio71278.access$5300(outer);
		Audio71278.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio71278.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
