package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows track info built from the item alone, with artist, album, year and shoutcast left blank,
 * for when no TrackInfo is available.
 */
final class FallbackTrackInfoRunnable implements Runnable {
	/** <code>final</code> copy of the owning <code>Audio71268</code> activity*/
	final Audio71268 owner;
	/** <code>final</code> copy of the <code>AudioItem</code> being looked up*/
	final AudioItem item;

	/**
	 * Constructor that just keeps copies of its params.
	 * @param owner instance of the <code>Audio71268</code> activity
	 * @param item the <code>AudioItem</code> being looked up
	 */
	FallbackTrackInfoRunnable(Audio71268 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
