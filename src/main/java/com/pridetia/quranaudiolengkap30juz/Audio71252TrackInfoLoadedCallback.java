/*
 * Fills Audio71252's trackInfo fields from the item plus an optional TrackInfo, then opens dialog
 * 2; infoTask is cleared at once and pendingInfoItem just before the dialog.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71252TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio71252 activity;
	final AudioItem item;
	
	Audio71252TrackInfoLoadedCallback(Audio71252 activity, AudioItem item) {
		super();
		this.activity=activity;
		this.item=item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		// With a null trackInfo the three fields become empty strings instead of keeping earlier
		// values.
		if (trackInfo!=null) {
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
		activity.infoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingInfoItem = null;
		activity.showDialog(2);
	}
}
