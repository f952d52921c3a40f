package com.pridetia.quranaudiolengkap30juz;

/**
 * Dialog 3 is removed and the pending fetch cleared before dialog 2 is shown. A null info
 * leaves artist, album and year empty.
 */
final class Audio71218TrackInfoLoadedCallback implements TrackInfoCallback {

	final AudioItem item;

	final Audio71218 owner;

	Audio71218TrackInfoLoadedCallback(final Audio71218 owner, AudioItem item) {

		this.owner = owner;

		this.item = item;

	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		owner.removeDialog(3);

		owner.trackInfoTask = null;
		owner.trackInfoItem = null;

		owner.trackInfoTitle = item.title;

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

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;


		owner.showDialog(2);

	}

}
