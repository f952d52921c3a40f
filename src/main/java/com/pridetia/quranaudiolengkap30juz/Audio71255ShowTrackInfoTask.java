package com.pridetia.quranaudiolengkap30juz;

final class Audio71255ShowTrackInfoTask implements Runnable {

	final Audio71255 outer;
	final AudioItem item;

	Audio71255ShowTrackInfoTask(Audio71255 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Same sequence as Audio71255TrackInfoHandler, but with only the item's own title and description. Any
	 * pending request is cancelled first.
	 */
	@Override public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.cancelTrackInfoRequest();		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
