package com.pridetia.quranaudiolengkap30juz;

final class Audio71225ShowTrackInfoRunnable implements Runnable {
	
	private final /* synthetic */ AudioItem val$item;

	Audio71225ShowTrackInfoRunnable(Audio71225 audio71225, AudioItem audioItem) {
		this.outer = audio71225;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		// Same display as the track-info callback but without metadata.
		this.outer.removeDialog(3);
		this.outer.currentTask = null;
		this.outer.pendingItem = null;
		this.outer.infoTitle = this.val$item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoShoutcast = "";
		this.outer.infoDescription = this.val$item.description;
		this.outer.infoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}

	private final /* synthetic */ Audio71225 outer;
}
