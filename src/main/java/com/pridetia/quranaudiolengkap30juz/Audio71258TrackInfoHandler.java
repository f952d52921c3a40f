/*
 * Applies an optional TrackInfo for one item to Audio71258 and opens dialog 2, after removing
 * dialog 3 and clearing infoTask and pendingItem.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71258TrackInfoHandler implements TrackInfoCallback {
	final Audio71258 activity;
	final AudioItem item;

	Audio71258TrackInfoHandler(Audio71258 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// Without info the three fields are set to empty strings, so values from an earlier item
		// are not kept.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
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
