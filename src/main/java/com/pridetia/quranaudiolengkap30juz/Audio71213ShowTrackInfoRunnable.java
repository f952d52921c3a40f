/*
 * Shows dialog 2 for one item with only its title and description, blanking the other track-info
 * fields so nothing from an earlier track remains.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71213ShowTrackInfoRunnable
	implements Runnable
{
	final Audio71213 owner;
	final AudioItem audioItem;

	Audio71213ShowTrackInfoRunnable(Audio71213 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is discarded first, not just hidden.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
