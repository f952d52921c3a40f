/*
 * Runnable that shows dialog 2 from the AudioItem alone. Dialog 3 is closed, trackInfoTask and
 * pendingTrackItem are nulled, title and description come from the item, artist, album, year and
 * Shoutcast are blanked, and scroll resets to 0.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71309TrackInfoFallback implements Runnable {
	Audio71309TrackInfoFallback(Audio71309 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	private final Audio71309 activity;
	private final AudioItem audioItem;
}
