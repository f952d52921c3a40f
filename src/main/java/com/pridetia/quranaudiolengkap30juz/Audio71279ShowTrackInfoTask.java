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
		outer.removeDialog(Audio71279.GET_TRACK_INFO_DIALOG);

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

		outer.showDialog(Audio71279.TRACK_INFO_DIALOG);
	}
}
