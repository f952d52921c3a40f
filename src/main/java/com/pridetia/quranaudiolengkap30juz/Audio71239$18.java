package com.pridetia.quranaudiolengkap30juz;

final class Audio71239$18
	implements Runnable {

	final Audio71239 owner;
	final AudioItem item;

	Audio71239$18(Audio71239 audio71239, AudioItem audioitem) {
		owner = audio71239;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// The view is refreshed right after clearing, before the fields are filled. No refresh
		// follows prepareTrackInfoView here.
		owner.refreshTrackInfoView();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
