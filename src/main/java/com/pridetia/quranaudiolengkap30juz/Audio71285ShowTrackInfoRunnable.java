package com.pridetia.quranaudiolengkap30juz;

final class Audio71285ShowTrackInfoRunnable implements Runnable {

	final Audio71285
		this$0;
		
	final AudioItem
		val$a;
		
	@Override
	public final void run() {
		// Shows the info dialog with only the item's own title and description. Every metadata
		// field is blanked.
		this$0
			.removeDialog
			(
				3
			);
		this$0
			.resetTrackInfo();
		this$0
			.refreshTrackInfo();
		this$0
			.trackInfoTitle =
				val$a
					.title;
		this$0
			.trackInfoArtist =
				"";
		this$0
			.trackInfoAlbum =
				"";
		this$0
			.trackInfoYear =
				"";
		this$0
			.trackInfoShoutcast =
				"";
		this$0
			.trackInfoDescription =
				val$a
					.description;
		this$0
			.updateTrackInfoViews();
		this$0
			.showingTrackInfo =
				true;
						
		// Shown last, after the view has been filled from the fields set above.
		this$0
			.showDialog
			(
				2
			);
	}

	Audio71285ShowTrackInfoRunnable(Audio71285 Audio71285, AudioItem audioitem) {

		this$0 = Audio71285;
		val$a = audioitem;

	}
}
