package com.pridetia.quranaudiolengkap30juz;

final class Audio71285TrackInfoLoadedCallback
	implements TrackInfoCallback
{
	
	final Audio71285
		this$0;

	final AudioItem
		val$a;
		
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)	{
	
		// Dialog 3 is closed before dialog 2 opens, so both never show at once.
		this$0
			.removeDialog
			(
				3
			);
		
		this$0
			.resetTrackInfo();

		this$0
			.trackInfoTitle =
				val$a
					.title;

		// Without metadata the artist, album and year fields are blanked rather than left from a
		// previous track.
		if (trackInfo != null) {
			this$0
				.trackInfoArtist =
					trackInfo
						.artist;
			this$0
				.trackInfoAlbum =
					trackInfo
						.album;
			this$0
				.trackInfoYear =
					trackInfo
						.year;
		} else {
			this$0
				.trackInfoArtist =
					"";
			this$0
				.trackInfoAlbum =
					"";
			this$0
				.trackInfoYear =
					"";
		}
		
		this$0
			.trackInfoShoutcast =
				"";
		this$0
			.trackInfoDescription =
				val$a
					.description;
					
		// The view is filled before the dialog is prepared and shown, so dialog 2 opens with this
		// track's fields.
		this$0
			.updateTrackInfoViews();
		
		this$0
			.showingTrackInfo =
				true;
				
		this$0
			.refreshTrackInfo();
		
		this$0
			.showDialog
				(
					2
				);
	}

	Audio71285TrackInfoLoadedCallback
	(
		Audio71285 audio,
		AudioItem item
	) {
		
		this$0 = audio;
		val$a = item;

	}
}
