package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows the track-info dialog with no fetched info. Only title and description come from the item.
 */
final class Audio71257ShowTrackInfoRunnable implements Runnable {

	final Audio71257 this$0;
	final AudioItem val$item;

	Audio71257ShowTrackInfoRunnable(final Audio71257 audio71257, final AudioItem audioitem) {
		super();
		this$0 = audio71257;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackInfo = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
