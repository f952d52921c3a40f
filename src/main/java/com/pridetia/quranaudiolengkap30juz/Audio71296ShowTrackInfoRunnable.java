/*
 * Closes dialog 3, clears pendingTask and pendingItem, and opens dialog 2 showing only the item's
 * title and description.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71296ShowTrackInfoRunnable
	implements Runnable
{

	Audio71296ShowTrackInfoRunnable(Audio71296 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.pendingTask = null;
		this.activity.pendingItem = null;
		this.activity.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast are blanked so nothing from an earlier item carries
		// over.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

	final Audio71296 activity;
	final AudioItem item;
}
