/*
 * Runnable bound to one Audio71248 and one item; running it ends the pending lookup and swaps
 * dialog 3 for dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows dialog 2 with only the item's title and description; every other field is cleared.
 */
final class Audio71248ShowTrackInfoRunnable implements Runnable {
	final Audio71248 owner;
	final AudioItem item;

	Audio71248ShowTrackInfoRunnable(Audio71248 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// infoTask and pendingTrackInfoItem are cleared together, so neither still points at this
		// lookup.
		owner.infoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Scroll is reset so the dialog does not keep an earlier track's position.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
