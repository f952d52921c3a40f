package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows dialog 2 after removing dialog 3. A null track leaves artist, album and year empty; the
 * shoutcast field is always cleared.
 */
final class TrackInfoFetchCallback implements TrackInfoListener {
	final Audio71248 owner;
	final AudioItem item;

	TrackInfoFetchCallback(Audio71248 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		owner.removeDialog(3);
		Audio71248.dismissTrackInfoDialogs(owner);
		owner.trackInfoTitle = item.title;
		if(track != null) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Views are reset before showingTrackInfo is set and then updated from the new fields.
		Audio71248.resetTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio71248.updateTrackInfoViews(owner);
		owner.showDialog(2);
	}
}
