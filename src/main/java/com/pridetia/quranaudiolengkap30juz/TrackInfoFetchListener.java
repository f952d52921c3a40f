/*
 * Callback for one track's info lookup: it closes dialog 3, fills the owner's track-info fields
 * from the result and from the track, and opens dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class TrackInfoFetchListener implements TrackInfoCallback {
	final Audio71246 owner;
	final AudioItem track;

	TrackInfoFetchListener(Audio71246 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.pendingInfoTask = null;
		owner.trackInfoTitle = track.title;

		// A null result still opens the dialog, with an empty artist, album and year in place of
		// values from any earlier track.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}
}
