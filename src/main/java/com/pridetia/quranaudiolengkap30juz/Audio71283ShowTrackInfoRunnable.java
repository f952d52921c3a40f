package com.pridetia.quranaudiolengkap30juz;

/** 
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio71283ShowTrackInfoRunnable implements Runnable {
	final Audio71283 audio;
	final AudioItem item;

	Audio71283ShowTrackInfoRunnable(Audio71283 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// This sets the same fields as a null track in Audio71283TrackInfoLoadedCallback, but clears the pending item
		// before filling them.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
