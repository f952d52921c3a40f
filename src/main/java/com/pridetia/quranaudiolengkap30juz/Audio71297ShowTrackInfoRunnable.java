/*
 * Closes dialog 3, clears trackInfoTask and pendingTrackInfoItem, and opens dialog 2 with only the
 * item's title and description.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71297ShowTrackInfoRunnable implements Runnable {
	final Audio71297 audio;
	final AudioItem item;

	Audio71297ShowTrackInfoRunnable( Audio71297 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog( 3);
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// No fetched metadata is used, so these fields are blanked.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog( 2);
	}
}
