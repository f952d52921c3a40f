/*
 * Applies a finished track-info lookup to Audio71225: dialog 3 is removed, currentTask and
 * pendingItem are nulled, title and description come from the item, artist, album and year come
 * from the result, and then dialog 2 is shown.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71225TrackInfoLoadedCallback implements
		TrackInfoCallback {

	private final /* synthetic */ AudioItem item;

	Audio71225TrackInfoLoadedCallback(Audio71225 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	// Track Info available
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.currentTask = null;
		this.outer.pendingItem = null;
		this.outer.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
			this.outer.infoYear = trackInfo.year;
			
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}
		// Shoutcast is cleared on every call, whether or not a result arrived.
		this.outer.infoShoutcast = "";
		this.outer.infoDescription = this.item.description;
		this.outer.infoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}

	private final /* synthetic */ Audio71225 outer;
}
