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
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
