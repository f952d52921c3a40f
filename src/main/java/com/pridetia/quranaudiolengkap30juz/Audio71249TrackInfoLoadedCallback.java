/*
 * Fills the owner's info fields from one AudioItem and an optional TrackInfo, closing dialog 3 and
 * clearing infoTask first and opening dialog 2 last.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71249TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio71249 owner;
	final AudioItem item;

	Audio71249TrackInfoLoadedCallback(Audio71249 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		this.owner.removeDialog(3);
		this.owner.infoTask = null;
		this.owner.infoTitle = item.title;
		// When metadata is null, artist, album and year become empty strings.
		if (metadata != null) {
			this.owner.infoArtist = metadata.artist;
			this.owner.infoAlbum = metadata.album;
			this.owner.infoYear = metadata.year;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoYear = "";
		}
		this.owner.infoShoutcast = "";
		this.owner.infoDescription = item.description;
		this.owner.infoScrollY = 0;
		this.owner.showingTrackInfo = true;
		// pendingInfoItem is cleared after all fields and showingTrackInfo are set, just before
		// the dialog is shown.
		this.owner.pendingInfoItem = null;
		this.owner.showDialog(2);
	}
}
