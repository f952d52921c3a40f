/*
 * Writes a TrackInfo result into Audio71279's trackInfo fields and shows TRACK_INFO_DIALOG after
 * removing GET_TRACK_INFO_DIALOG.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71279TrackInfoResultListener implements TrackInfoCallback
{
	private final Audio71279 outer;

	private final AudioItem item;

	Audio71279TrackInfoResultListener(Audio71279 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(Audio71279.GET_TRACK_INFO_DIALOG);

		outer.metadataTask = null;
		outer.trackInfoTitle = item.title;

		// A null result gives empty artist, album and year, while title and description always
		// come from the captured item.
		if(trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";	
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;

		// pendingTrackInfoItem is cleared only here, after the fields are set, whereas
		// metadataTask is dropped at the start.
		outer.pendingTrackInfoItem = null;

		outer.showDialog(Audio71279.TRACK_INFO_DIALOG);
	}
}
