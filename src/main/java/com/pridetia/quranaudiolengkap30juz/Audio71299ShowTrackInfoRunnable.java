/*
 * Closes dialog 3, clears trackInfoTask and pendingTrackInfoItem, and opens dialog 2 with only the
 * item's title and description.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71299ShowTrackInfoRunnable
		implements Runnable {
	final AudioItem item;
	final Audio71299 audio;

	Audio71299ShowTrackInfoRunnable(Audio71299 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// These four fields are blanked so that nothing from an earlier item remains.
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
