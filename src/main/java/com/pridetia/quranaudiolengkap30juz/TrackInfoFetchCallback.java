/*
 * Takes the result of a track-info fetch for one AudioItem, copies its details onto the owning
 * Audio71248, clears the owner's fetch task and pending item, then swaps one dialog for another.
 */
package com.pridetia.quranaudiolengkap30juz;

final class TrackInfoFetchCallback implements TrackInfoCallback {
	final Audio71248 owner;
	final AudioItem item;

	TrackInfoFetchCallback(Audio71248 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		if(track != null) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		}
		else {
			// A null result blanks artist, album and year so values from an earlier item do not
			// linger.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll position is reset before showingTrackInfo is set, the pending item after.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
