/*
 * Fills Audio71314's track info fields for one item once a lookup answers, then opens dialog 2.
 * Title and description always come from the item. Artist, album and year come from the TrackInfo,
 * or are set to "" when it is null. The Shoutcast field is always blanked.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71314TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio71314 activity;
	final AudioItem item;

	Audio71314TrackInfoLoadedCallback(Audio71314 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// removeDialog drops the managed dialog 3, so the activity builds it anew the next time it
		// is shown.
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		if (trackinfo != null) {
			this.activity.trackInfoArtist = trackinfo.artist;
			this.activity.trackInfoAlbum = trackinfo.album;
			this.activity.trackInfoYear = trackinfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The scroll position goes back to 0 for every item.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
