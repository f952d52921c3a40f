/*
 * Receives the TrackInfo fetched for one item and moves it into the owner's info fields. It closes
 * dialog 3 and clears the pending fetch before dialog 2 opens.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71215TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio71215 owner;
	final AudioItem item;

	Audio71215TrackInfoLoadedCallback(Audio71215 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null info gives empty artist, album and year, not the last item's values.
		if(info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
