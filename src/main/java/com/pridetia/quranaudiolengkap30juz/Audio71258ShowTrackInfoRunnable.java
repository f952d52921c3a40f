/*
 * Opens dialog 2 for one Audio71258 item without fetched info. Only the title and description come
 * from the item, and the other track fields are blanked.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71258ShowTrackInfoRunnable implements Runnable {
	final Audio71258 activity;
	final AudioItem item;

	Audio71258ShowTrackInfoRunnable(Audio71258 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Request state is cleared first, as Audio71258TrackInfoHandler also does.
		activity.infoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
