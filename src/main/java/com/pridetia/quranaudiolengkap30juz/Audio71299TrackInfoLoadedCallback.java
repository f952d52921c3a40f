/*
 * Callback for a finished track-info fetch. It clears the task and the pending item, fills the
 * track-info fields, and opens dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71299TrackInfoLoadedCallback
		implements TrackInfoCallback {
	final AudioItem item;
	final Audio71299 audio;

	Audio71299TrackInfoLoadedCallback(Audio71299 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// Artist, album and year come from trackInfo when it is present. Otherwise they are empty
		// strings, and the title and description still come from the item.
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
