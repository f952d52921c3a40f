package com.pridetia.quranaudiolengkap30juz;

final class Audio71246TrackInfoFallback implements Runnable {
	final Audio71246 owner;
	final AudioItem track;

	Audio71246TrackInfoFallback(Audio71246 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	/**
	 * Shows the same dialog as the fetch path, but with only the track's title and description.
	 * Here trackInfoItem is cleared before the fields are set.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
