package com.pridetia.quranaudiolengkap30juz;

final class Audio71319$18 implements Runnable {

	Audio71319$18(Audio71319 audio71319,
			AudioItem audioitem) {
		super();
		outer = audio71319;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio71319.hideTrackInfoProgress(outer);
		Audio71319.updateTrackInfoViews(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio71319.resetTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	private final Audio71319 outer;
	private final AudioItem item;

}
