/*
 * Callback for a finished track-info fetch. It clears the task and the pending item, fills the
 * track-info fields from the item and the fetched info, and opens dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71297TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio71297 audio;
	final AudioItem item;

	Audio71297TrackInfoLoadedCallback( Audio71297 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackinfo) {
		audio.removeDialog( 3);
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// When trackinfo is null, artist, album and year become empty strings, and the dialog
		// still opens.
		if (trackinfo != null) {
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		}else {

			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";

			audio.trackInfoYear = "";
        }

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog( 2);
	}
}
