package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows track info using only the item's title and description, with every fetched field left
 * empty. Here the controls are updated before the fields are set.
 */
final class Audio71218$18 implements Runnable {

	final AudioItem item;

	final Audio71218 owner;

	Audio71218$18(final Audio71218 owner, AudioItem item) {

		this.owner = owner;

		this.item = item;

	}

	@Override
	public final void run() {

		owner.removeDialog(3);

		owner.ensureProgressDialogIsDismissed();

		owner.showHideControls();

		owner.trackInfoTitle = item.title;

		owner.trackInfoArtist = "";

		owner.trackInfoAlbum = "";
	
		owner.trackInfoYear = "";

		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		owner.persistTrackInfo();

		owner.showingTrackInfo = true;

		owner.showDialog(2);

	}

}
