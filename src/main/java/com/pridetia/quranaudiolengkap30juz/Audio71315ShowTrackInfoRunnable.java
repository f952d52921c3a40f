/*
 * Shows dialog 2 for one item without fetched details, after removing dialog 3 and clearing the
 * activity's metadataTask and gettingTrackItem. Only the item's title and description reach the
 * shared trackInfo fields.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71315ShowTrackInfoRunnable implements Runnable {
	final Audio71315 activity;
	final AudioItem item;
	
	Audio71315ShowTrackInfoRunnable(Audio71315 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.gettingTrackItem = null;
		// Artist, album and year are always blank on this path.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Scroll resets to the top for each item.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
