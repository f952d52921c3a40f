package com.pridetia.quranaudiolengkap30juz;

/**
 * Fills the activity's track fields for the item. It then opens dialog 2 after dialog 3 and the
 * progress indicator are removed.
 */
final class Audio71257$17 implements com.pridetia.quranaudiolengkap30juz.TrackInfoCallback {
	
	final Audio71257 this$0;
	final com.pridetia.quranaudiolengkap30juz.AudioItem val$item;
	
	Audio71257$17(final Audio71257 audio71257, final com.pridetia.quranaudiolengkap30juz.AudioItem audioitem) {
		super();
		this$0 = audio71257;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(final com.pridetia.quranaudiolengkap30juz.TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audio71257.dismissProgress(this$0);
		this$0.trackTitle = val$item.title;
		// Without track info, artist, album and year become empty, so no values from an earlier
		// track are shown.
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		Audio71257.prepareTrackInfoDialog(this$0);
		this$0.showingTrackInfo = true;
		Audio71257.stopTrackInfoUpdates(this$0);
		this$0.showDialog(2);
	}
}
