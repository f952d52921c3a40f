/*
 * Shows track details built only from the item's title and description, blanking the other fields,
 * after closing dialog 3 and dropping the pending info task.
 */
package com.pridetia.quranaudiolengkap30juz;

final class NoTrackInfoRunnable implements Runnable {

	final Audio71294 outer;
	final AudioItem item;
	
	NoTrackInfoRunnable(final Audio71294 outer,
		final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingTrack = null;
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The new details open scrolled to the top.
		outer.trackInfoScrollY = 0;
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
