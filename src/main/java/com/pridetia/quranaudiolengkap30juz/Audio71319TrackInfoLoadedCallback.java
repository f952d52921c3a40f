/*
 * Handles a finished lookup for one item. Dialog 3 is removed, metadataTask and pendingTrack are
 * cleared, and the trackInfo fields get the item's title and description plus artist, album and
 * year from info.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71319TrackInfoLoadedCallback implements TrackInfoCallback {

	Audio71319TrackInfoLoadedCallback(Audio71319 outer,
			AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.pendingTrack = null;
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			// A null info blanks these instead of keeping an earlier item's values.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		// The fields are all set first, and the dialog is shown last.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	private final Audio71319 outer;
	private final AudioItem item;

}
