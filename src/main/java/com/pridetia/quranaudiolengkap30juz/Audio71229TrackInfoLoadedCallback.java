/*
 * Handles a finished track-info lookup for Audio71229: once dialog 3 is removed and trackInfoTask
 * and gettingTrackInfo are cleared, the fields take the item's title and description and the
 * result's artist, album and year, and then dialog 2 opens.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71229TrackInfoLoadedCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio71229 audio;

	Audio71229TrackInfoLoadedCallback(final Audio71229 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
