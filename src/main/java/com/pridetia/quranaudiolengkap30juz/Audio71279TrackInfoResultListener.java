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
		// Dismiss the track info progress dialog.
		outer.removeDialog(3);

		Audio71279.clearTrackInfoText(outer);
		outer.trackInfoTitle = item.title;

		// A null result still opens the dialog. Artist, album and year are blanked rather than
		// kept from an earlier track.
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

		Audio71279.bindTrackInfo(outer);

		outer.showingTrackInfo = true;

		// The fields are bound and the flag is set before the dialog is shown.
		Audio71279.prepareTrackInfoView(outer);

		// Show the track info dialog.
		outer.showDialog(2);
	}
}
