/*
 * Turns a TrackInfo result into Audio71278's trackInfo fields and opens dialog 2, after closing
 * dialog 3 and dropping metadataTask.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71278TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio71278 outer;
	final AudioItem item;

	Audio71278TrackInfoLoadedCallback(Audio71278 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.trackInfoTitle = item.title;
		// With a null result, artist, album and year are blanked so that no values from a previous
		// item survive.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// pendingTrackItem is cleared last, once every field holds this item's data.
		outer.pendingTrackItem = null;
		outer.showDialog(2);
	}
}
