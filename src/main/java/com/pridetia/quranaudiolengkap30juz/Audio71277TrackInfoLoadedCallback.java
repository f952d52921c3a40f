/*
 * Applies a TrackInfo result to Audio71277 and shows dialog 2. Dialog 3 and infoTask are cleared
 * first, while pendingItem is cleared only after all fields are set, just before showDialog.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71277TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio71277 activity;
	final AudioItem item;

	Audio71277TrackInfoLoadedCallback(Audio71277 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than stale values.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
