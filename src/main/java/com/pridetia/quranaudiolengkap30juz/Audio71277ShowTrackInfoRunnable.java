/*
 * Opens dialog 2 for an item with no fetched metadata. Title and description come from the item,
 * and artist, album, year and shoutcast are left blank.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71277ShowTrackInfoRunnable implements Runnable {
	final Audio71277 activity;
	final AudioItem item;

	Audio71277ShowTrackInfoRunnable(Audio71277 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Every track shown starts with its scroll position at 0.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
