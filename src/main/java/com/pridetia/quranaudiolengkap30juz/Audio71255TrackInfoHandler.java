/*
 * Copies an optional TrackInfo into Audio71255's trackInfo fields and opens dialog 2, after
 * removing dialog 3 and clearing trackInfoTask and pendingTrackItem. Title and description always
 * come from the item itself.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71255TrackInfoHandler implements TrackInfoCallback {

	final Audio71255 outer;
	final AudioItem item;

	Audio71255TrackInfoHandler(Audio71255 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings.
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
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
		outer.showDialog(2);
	}

}
