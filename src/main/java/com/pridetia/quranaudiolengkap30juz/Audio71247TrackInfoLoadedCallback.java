/*
 * Fills outer's track info fields from one AudioItem and an optional TrackInfo, closing dialog 3
 * first and opening dialog 2 last.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71247TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio71247 outer;
	final AudioItem item;
	Audio71247TrackInfoLoadedCallback(Audio71247 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// A null info gives empty artist, album and year.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// trackInfoItem is cleared only after every field is set, right before dialog 2 opens.
		outer.trackInfoItem = null;
		outer.showDialog(2);
	}
}
