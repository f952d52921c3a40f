/*
 * Shows dialog 2 for the captured item with blank artist, album, year and shoutcast. It calls the
 * owner's resetTrackInfo and refreshTrackInfo before setting the fields and updateTrackInfoViews
 * after them, then sets showingTrackInfo and shows the dialog.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71285ShowTrackInfoRunnable implements Runnable {

	final Audio71285
		activity;
		
	final AudioItem
		item;
		
	@Override
	public final void run() {
		activity
			.removeDialog
			(
				3
			);
		activity
			.resetTrackInfo();
		activity
			.refreshTrackInfo();
		activity
			.trackInfoTitle =
				item
					.title;
		activity
			.trackInfoArtist =
				"";
		activity
			.trackInfoAlbum =
				"";
		activity
			.trackInfoYear =
				"";
		activity
			.trackInfoShoutcast =
				"";
		activity
			.trackInfoDescription =
				item
					.description;
		// updateTrackInfoViews runs only after all six fields hold this item's values.
		activity
			.updateTrackInfoViews();
		activity
			.showingTrackInfo =
				true;
						
		activity
			.showDialog
			(
				2
			);
	}

	Audio71285ShowTrackInfoRunnable(Audio71285 activity, AudioItem item) {

		this.activity = activity;
		this.item = item;

	}
}
