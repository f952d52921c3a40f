package com.pridetia.quranaudiolengkap30juz;

final class Audio71270ShowTrackInfoRunnable
	implements Runnable {

	Audio71270ShowTrackInfoRunnable(Audio71270 audio, AudioItem item) {
		this$0 = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the same info dialog, filled only from the item's title and description, with
		// every other field empty.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoShoutcast = "";
		this$0.infoDescription = item.description;
		this$0.infoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio71270 this$0;
	final AudioItem item;
}
