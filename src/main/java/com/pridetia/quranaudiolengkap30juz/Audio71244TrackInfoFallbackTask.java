/*
 * Shows the track info dialog for one AudioItem without any fetched data. run first closes dialog
 * 3, then clears the owner's trackInfoTask and pendingTrackInfoItem, fills title and description
 * from the item with empty artist, album, year and shoutcast, and finally sets showingTrackInfo
 * and opens dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71244TrackInfoFallbackTask implements Runnable {

	///////////////////////////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////////////////////////
	
	private final Audio71244 owner;
	
	private final AudioItem item;

	///////////////////////////////////////////////////////////////////////////////////
	// Construction and setup
	///////////////////////////////////////////////////////////////////////////////////

	Audio71244TrackInfoFallbackTask(Audio71244 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	// Overridable methods
	///////////////////////////////////////////////////////////////////////////////////

	@Override
	public final void run() {
		owner.removeDialog(3);
		
		// clear track info
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		
		// fill in the track info from the item alone
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";

		owner.trackInfoAlbum = "";

		owner.trackInfoYear = "";

		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;
		// trackInfoScrollY is reset to 0 so no offset from an earlier track is carried over.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
