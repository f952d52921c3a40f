/*
 * Handles a finished track-info lookup for one item: it discards dialog 3, clears the owner's task
 * and pending item, fills the track-info fields, then shows dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71213TrackInfoLoadedCallback
	implements TrackInfoCallback
{
	final Audio71213 owner;
	final AudioItem audioItem;

	Audio71213TrackInfoLoadedCallback(Audio71213 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = audioItem.title;
		// A null trackInfo gives empty strings, not nulls, for artist, album and year.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
