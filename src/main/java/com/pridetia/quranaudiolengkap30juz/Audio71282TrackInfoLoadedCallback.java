/*
 * Handles a finished track info lookup for one AudioItem. It closes dialog 3, fills the owner's
 * fields from the item and the received info, and opens dialog 2; a null info blanks artist, album
 * and year.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71282TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio71282 owner;
	final AudioItem item;
	Audio71282TrackInfoLoadedCallback(final Audio71282 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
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
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// refreshTrackInfo runs here after showingTrackInfo is set, while
		// Audio71282ShowTrackInfoRunnable calls it before filling any field.
		owner.refreshTrackInfo();
		owner.showDialog(2);
	}
}
