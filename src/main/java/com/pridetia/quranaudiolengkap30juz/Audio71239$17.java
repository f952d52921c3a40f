package com.pridetia.quranaudiolengkap30juz;

final class Audio71239$17
	implements TrackInfoListener {

	final Audio71239 owner;
	final AudioItem item;

	Audio71239$17(Audio71239 audio71239, AudioItem audioitem) {
		owner = audio71239;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than left null.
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
		owner.trackInfoDescription = item.description;
		// The view is prepared only after every field is set, then refreshed once showingTrackInfo
		// is true.
		owner.prepareTrackInfoView();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoView();
		owner.showDialog(2);
	}
}
