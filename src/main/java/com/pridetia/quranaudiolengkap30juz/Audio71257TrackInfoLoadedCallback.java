/*
 * Writes an optional TrackInfo for one item into Audio71257's trackInfo fields and opens dialog 2,
 * having first removed dialog 3 and cleared trackInfoTask and gettingTrackInfo.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71257TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Audio71257 activity;
	final AudioItem item;
	
	Audio71257TrackInfoLoadedCallback(final Audio71257 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackInfo = null;
		activity.trackInfoTitle = item.title;
		// A null trackInfo means blank artist, album and year; in both branches title and
		// description come from the item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
