package com.pridetia.quranaudiolengkap30juz;

/**
 * Fills the activity's track fields for the item. It then opens dialog 2 after dialog 3 and the
 * progress indicator are removed.
 */
final class Audio71257TrackInfoLoadedCallback implements com.pridetia.quranaudiolengkap30juz.TrackInfoCallback {
	
	final Audio71257 this$0;
	final com.pridetia.quranaudiolengkap30juz.AudioItem val$item;
	
	Audio71257TrackInfoLoadedCallback(final Audio71257 audio71257, final com.pridetia.quranaudiolengkap30juz.AudioItem audioitem) {
		super();
		this$0 = audio71257;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(final com.pridetia.quranaudiolengkap30juz.TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackInfo = null;
		this$0.trackInfoTitle = val$item.title;
		// Without track info, artist, album and year become empty, so no values from an earlier
		// track are shown.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
