/*
 * Opens dialog 2 for an item whose tags were not fetched. Dialog 3 closes and the pending task and
 * item are cleared. Every field except the title and description becomes empty.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71215ShowTrackInfoRunnable implements Runnable {
	final Audio71215 owner;
	final AudioItem item;

	Audio71215ShowTrackInfoRunnable(Audio71215 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
