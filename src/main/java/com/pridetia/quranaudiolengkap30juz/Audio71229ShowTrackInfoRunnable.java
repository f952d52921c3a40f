/*
 * Shows dialog 2 for an AudioItem on Audio71229 without any lookup data: it removes dialog 3,
 * clears trackInfoTask and gettingTrackInfo, and fills the fields from the item alone.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71229ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio71229 audio;

	Audio71229ShowTrackInfoRunnable(final Audio71229 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;
		audio.trackInfoTitle = item.title;
		// No lookup result exists here, so these fields stay empty.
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
