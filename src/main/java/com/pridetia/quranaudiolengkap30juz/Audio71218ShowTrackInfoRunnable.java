package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows track info using only the item's title and description, with every fetched field left
 * empty.
 */
final class Audio71218ShowTrackInfoRunnable implements Runnable {

	final AudioItem item;

	final Audio71218 owner;

	Audio71218ShowTrackInfoRunnable(final Audio71218 owner, AudioItem item) {

		this.owner = owner;

		this.item = item;

	}

	@Override
	public final void run() {

		owner.removeDialog(3);

		owner.trackInfoTask = null;
		owner.trackInfoItem = null;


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
