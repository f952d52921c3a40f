/*
 * Fills the Audio71270 owner's info fields from the AudioItem alone and blanks artist, album, year
 * and shoutcast, then swaps dialog 3 for dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71270ShowTrackInfoRunnable
	implements Runnable {

	Audio71270ShowTrackInfoRunnable(Audio71270 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		// Cleared together with the task, in the same order as in
		// Audio71270TrackInfoLoadedCallback.
		activity.pendingTrackInfoItem = null;
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.infoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio71270 activity;
	final AudioItem item;
}
