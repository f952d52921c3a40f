package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows only the item's title and description. Unlike Audio71279TrackInfoResultListener, it prepares the
 * view before setting the fields.
 */
final class Audio71279ShowTrackInfoTask implements Runnable
{
	private final Audio71279 outer;

	private final AudioItem item;

	Audio71279ShowTrackInfoTask(Audio71279 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dismiss the track info progress dialog.
		outer.removeDialog(3);

		outer.metadataTask = null;
		outer.pendingTrackInfoItem = null;

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;

		// Show the track info dialog.
		outer.showDialog(2);
	}
}
