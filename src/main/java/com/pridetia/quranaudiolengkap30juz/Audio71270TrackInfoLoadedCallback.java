/*
 * Copies a TrackInfo result for one AudioItem into the Audio71270 owner's info fields, clearing
 * trackInfoTask and pendingTrackInfoItem first, then swaps dialog 3 for dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71270TrackInfoLoadedCallback
	implements TrackInfoCallback {

	Audio71270TrackInfoLoadedCallback(Audio71270 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.infoTitle = item.title;
		// Null info blanks artist, album and year, which gives the same state as
		// Audio71270ShowTrackInfoRunnable.
		if (trackinfo != null) {
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoYear = trackinfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.infoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio71270 activity;
	final AudioItem item;
}
