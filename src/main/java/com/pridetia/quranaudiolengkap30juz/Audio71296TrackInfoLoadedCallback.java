/*
 * Callback for a finished track-info fetch. It clears the pending task and item, copies the item's
 * title and description plus the fetched artist, album and year, and then opens dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71296TrackInfoLoadedCallback
	implements TrackInfoCallback
{

	Audio71296TrackInfoLoadedCallback(Audio71296 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		this.activity.pendingTask = null;
		this.activity.pendingItem = null;
		this.activity.trackInfoTitle = this.item.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings.
		if (info != null)
		{
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		} else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Shoutcast is cleared on both branches.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

	final Audio71296 activity;
	final AudioItem item;
}
