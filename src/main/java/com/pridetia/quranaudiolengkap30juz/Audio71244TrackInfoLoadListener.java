package com.pridetia.quranaudiolengkap30juz;

/**
 * Fills the owner's track info fields for one item and shows dialog 2. Title and description
 * always come from the item; the rest comes from trackInfo.
 */
final class Audio71244TrackInfoLoadListener implements TrackInfoCallback {
	
	///////////////////////////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////////////////////////
	
	private final Audio71244 owner;
	private final AudioItem item;

	///////////////////////////////////////////////////////////////////////////////////
	// Construction and setup
	///////////////////////////////////////////////////////////////////////////////////
	
	Audio71244TrackInfoLoadListener(Audio71244 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	// Overridable methods
	///////////////////////////////////////////////////////////////////////////////////

	/**
	 * Removes dialog 3, then fills in and shows the track info dialog.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		
		// now update values and show track info dialog
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		
		// don't have track info?
		if (trackInfo == null) {
			// A null trackInfo gives empty strings, not nulls.
			owner.trackInfoArtist = "";

			owner.trackInfoAlbum = "";

			owner.trackInfoYear = "";
		}
		// end don't have track info?
		
		// else have track info
		else {
			owner.trackInfoArtist = trackInfo.artist;

			owner.trackInfoAlbum = trackInfo.album;

			owner.trackInfoYear = trackInfo.year;
		}
		// end else have track info
		
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;
		
		// Every field must be set before the scroll position is reset, and showingTrackInfo before
		// the dialog is shown.
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
