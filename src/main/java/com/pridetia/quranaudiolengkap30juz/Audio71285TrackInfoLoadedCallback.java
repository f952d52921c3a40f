/*
 * Fills Audio71285's trackInfo fields from a TrackInfo result and shows dialog 2, after removing
 * dialog 3 and calling resetTrackInfo. Unlike Audio71285ShowTrackInfoRunnable, it calls
 * refreshTrackInfo only after the fields and showingTrackInfo are set.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71285TrackInfoLoadedCallback
	implements TrackInfoCallback
{
	
	final Audio71285
		activity;

	final AudioItem
		item;
		
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)	{
	
		activity
			.removeDialog
			(
				3
			);
		
		activity
			.resetTrackInfo();

		activity
			.trackInfoTitle =
				item
					.title;

		// A null result sets artist, album and year to empty strings, while title and description
		// still come from the captured item.
		if (trackInfo != null) {
			activity
				.trackInfoArtist =
					trackInfo
						.artist;
			activity
				.trackInfoAlbum =
					trackInfo
						.album;
			activity
				.trackInfoYear =
					trackInfo
						.year;
		} else {
			activity
				.trackInfoArtist =
					"";
			activity
				.trackInfoAlbum =
					"";
			activity
				.trackInfoYear =
					"";
		}
		
		activity
			.trackInfoShoutcast =
				"";
		activity
			.trackInfoDescription =
				item
					.description;
					
		activity
			.updateTrackInfoViews();
		
		activity
			.showingTrackInfo =
				true;
				
		activity
			.refreshTrackInfo();
		
		activity
			.showDialog
				(
					2
				);
	}

	Audio71285TrackInfoLoadedCallback
	(
		Audio71285 activity,
		AudioItem item
	) {
		
		this.activity = activity;
		this.item = item;

	}
}
