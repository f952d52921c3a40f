/*
 * Fills Audio71315's track info fields from the item and the lookup result, then opens dialog 2.
 * It also clears metadataTask and gettingTrackItem.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71315TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio71315 activity;
	final AudioItem item;
	
	Audio71315TrackInfoLoadedCallback(Audio71315 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed, not just hidden, so showing it later creates it again.
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.gettingTrackItem = null;
		activity.trackInfoTitle = item.title;
		// Take track info from TrackInfo object if one was returned
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is blanked on both paths.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll position resets for every item.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
