package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows the track-info dialog with no fetched info. Only title and description come from the item.
 */
final class Audio71257$18 implements Runnable {

	final Audio71257 this$0;
	final AudioItem val$item;

	Audio71257$18(final Audio71257 audio71257, final AudioItem audioitem) {
		super();
		this$0 = audio71257;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio71257.dismissProgress(this$0);
		Audio71257.stopTrackInfoUpdates(this$0);
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		Audio71257.prepareTrackInfoDialog(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
