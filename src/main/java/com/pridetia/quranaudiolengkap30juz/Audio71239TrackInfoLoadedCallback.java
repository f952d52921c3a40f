/*
 * Fills the owner's track info fields from one AudioItem and an optional TrackInfo, then shows
 * dialog 2 after closing dialog 3 and clearing metadataTask and gettingTrackItem.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71239TrackInfoLoadedCallback
	implements TrackInfoCallback {

	final Audio71239 owner;
	final AudioItem item;

	Audio71239TrackInfoLoadedCallback(Audio71239 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.gettingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// When trackinfo is null, artist, album and year become empty strings, so values from an
		// earlier track are not kept.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll position is reset only after every field is set.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
