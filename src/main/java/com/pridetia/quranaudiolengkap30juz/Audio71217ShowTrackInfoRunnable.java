/*
 * Shows dialog 2 for one item without fetched data: it discards dialog 3, clears pendingTask and
 * pendingItem, keeps only the item's title and description, and blanks the rest.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71217ShowTrackInfoRunnable implements Runnable {
	
	final Audio71217 activity;
	final AudioItem item;
	
	Audio71217ShowTrackInfoRunnable(Audio71217 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Scroll position restarts at 0.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
