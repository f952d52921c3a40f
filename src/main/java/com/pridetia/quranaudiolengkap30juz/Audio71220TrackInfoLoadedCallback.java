/*
 * Fills the owner's track fields from one item and its fetched TrackInfo when the fetch ends. It
 * first closes dialog 3 and clears metadataTask and pendingItem, then shows dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71220TrackInfoLoadedCallback implements TrackInfoCallback {

	Audio71220TrackInfoLoadedCallback(Audio71220 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		
		activity.metadataTask = null;
		activity.pendingItem = null;
		
		activity.trackTitle = this.item.title;
		// With no TrackInfo, artist, album and year become empty strings rather than staying from
		// an earlier item.
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = this.item.description;
		
		// Dialog 2 is shown only after every field is assigned.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
	final Audio71220 activity;
	final AudioItem item;
}
