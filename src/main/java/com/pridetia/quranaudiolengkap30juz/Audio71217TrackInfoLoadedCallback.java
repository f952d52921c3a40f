/*
 * Completes a track info fetch for one item on the owner. Dialog 3 is closed, pendingTask and
 * pendingItem are cleared, the info fields are filled and dialog 2 is shown.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71217TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Audio71217 activity;
	final AudioItem item;
	Audio71217TrackInfoLoadedCallback(Audio71217 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// When the fetch gave no TrackInfo, artist, album and year are set to empty strings, so no
		// tags from an earlier item remain.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// The flag is set before dialog 2 opens, so it shows the filled fields.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
