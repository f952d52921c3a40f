package com.pridetia.quranaudiolengkap30juz;

/** 
 * Callback for loaded track info. This will do the following:
 * 1) Close the progress dialog
 * 2) Update the track info fields in the activity
 * 3) Show the track info dialog
 */
final class Audio71283TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio71283 audio;
	final AudioItem item;

	Audio71283TrackInfoLoadedCallback(Audio71283 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track) {
		// The fields are filled before showDialog(2), so the dialog shows them.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		if (track != null) {
			audio.trackInfoArtist = track.artist;
			audio.trackInfoAlbum = track.album;
			audio.trackInfoYear = track.year;
		} else {
			// Cleared so values from an earlier track do not remain.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared. Title and description come from the item, not the track.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(2);
	}
}
