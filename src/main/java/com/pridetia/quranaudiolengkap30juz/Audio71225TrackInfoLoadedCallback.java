package com.pridetia.quranaudiolengkap30juz;

final class Audio71225TrackInfoLoadedCallback implements
		TrackInfoCallback {

	private final /* synthetic */ AudioItem val$item;

	Audio71225TrackInfoLoadedCallback(Audio71225 audio71225, AudioItem audioItem) {
		this.outer = audio71225;
		this.val$item = audioItem;
	}

	// Track Info available
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Title and description come from the item. With a null trackInfo, artist, album and year
		// are set to empty strings, so no values from an earlier track remain.
		this.outer.removeDialog(3);
		this.outer.currentTask = null;
		this.outer.pendingItem = null;
		this.outer.infoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
			this.outer.infoYear = trackInfo.year;
			
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}
		this.outer.infoShoutcast = "";
		this.outer.infoDescription = this.val$item.description;
		this.outer.infoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}

	private final /* synthetic */ Audio71225 outer;
}
