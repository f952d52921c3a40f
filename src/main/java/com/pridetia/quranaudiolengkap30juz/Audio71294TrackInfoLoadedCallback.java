/*
 * Callback for a finished track-info fetch. It closes dialog 3 and clears infoTask and
 * pendingTrack, fills the track-info fields, and opens dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71294TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio71294 outer;
	final AudioItem item;
	
	Audio71294TrackInfoLoadedCallback(final Audio71294 outer,
		final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo metadata) {
		
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingTrack = null;
		
		// The title and description come from the item on both branches. Only artist, album and
		// year depend on the fetched info.
		outer.trackInfoTitle = item.title;
		if (metadata != null) {				
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
			
		} else {
			// A null result blanks these three fields instead of leaving values from an earlier
			// item.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.trackInfoScrollY = 0;
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
