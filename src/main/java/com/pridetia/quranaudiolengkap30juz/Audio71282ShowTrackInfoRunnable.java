/*
 * Closes dialog 3 and calls resetTrackInfo and refreshTrackInfo before filling the track info
 * fields from the item alone. It then calls updateTrackInfoViews, sets showingTrackInfo and opens
 * dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71282ShowTrackInfoRunnable implements Runnable {
	final Audio71282 owner;
	final AudioItem item;
	Audio71282ShowTrackInfoRunnable(final Audio71282 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.refreshTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
