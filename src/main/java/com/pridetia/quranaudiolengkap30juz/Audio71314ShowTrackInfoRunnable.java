/*
 * Opens info dialog 2 for one item using only its title and description, with artist, album, year
 * and shoutcast blanked. Dialog 3 is removed and the pending task and item are cleared first.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71314ShowTrackInfoRunnable implements Runnable {

	final Audio71314 activity;
	final AudioItem item;

	Audio71314ShowTrackInfoRunnable(Audio71314 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Each item starts at the top.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
