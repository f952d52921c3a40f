package com.pridetia.quranaudiolengkap30juz;

/**
 * Fills the owner's track info fields from a TrackInfo result and shows the info dialog.
 */
final class Audio71268TrackInfoReceiver implements TrackInfoCallback {
	/** <code>final</code> copy of the owning <code>Audio71268</code> activity*/
	final Audio71268 owner;
	/** <code>final</code> copy of the <code>AudioItem</code> being looked up*/
	final AudioItem item;

	/**
	 * Constructor that just keeps copies of its params.
	 * @param owner instance of the <code>Audio71268</code> activity
	 * @param item the <code>AudioItem</code> being looked up
	 */
	Audio71268TrackInfoReceiver(Audio71268 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.infoTask = null;

		owner.trackInfoTitle = item.title;
		// A null result is stored as empty strings rather than nulls, so the dialog always gets
		// strings.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
