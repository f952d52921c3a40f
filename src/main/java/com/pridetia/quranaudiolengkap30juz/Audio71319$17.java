package com.pridetia.quranaudiolengkap30juz;

final class Audio71319$17 implements TrackInfoListener {

	Audio71319$17(Audio71319 audio71319,
			AudioItem audioitem) {
		super();
		outer = audio71319;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audio71319.hideTrackInfoProgress(outer);
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio71319.resetTrackInfoViews(outer);
		// The fields are all set before the views are reset and refilled, and the dialog is shown
		// last.
		outer.showingTrackInfo = true;
		Audio71319.updateTrackInfoViews(outer);
		outer.showDialog(2);
	}

	private final Audio71319 outer;
	private final AudioItem item;

}
