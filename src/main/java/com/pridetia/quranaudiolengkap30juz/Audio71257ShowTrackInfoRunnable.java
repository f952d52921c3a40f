/*
 * Shows dialog 2 for an item without fetched metadata: dialog 3 is removed, trackInfoTask and
 * gettingTrackInfo are cleared, and the fields take the item's title and description with the rest
 * blank.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71257ShowTrackInfoRunnable implements Runnable {

	final Audio71257 activity;
	final AudioItem item;

	Audio71257ShowTrackInfoRunnable(final Audio71257 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackInfo = null;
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
