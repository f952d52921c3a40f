/*
 * Clears Audio71320's trackInfoTask and pendingTrackInfoItem and fills the track fields. It resets
 * the scroll position and opens dialog 2, taking no TrackInfo at all.
 */
package com.pridetia.quranaudiolengkap30juz;

// shows the track info dialog with only the item's own title and description
final class Audio71320ShowTrackInfoRunnable implements Runnable
{
	final Audio71320 owner;
	final AudioItem item;
	
	Audio71320ShowTrackInfoRunnable(final Audio71320 owner,final AudioItem item)
	{
		super();
		
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed first, so it is gone when dialog 2 appears.
		owner.removeDialog(3);
		
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		
		owner.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast are blanked so values from an earlier item do not
		// carry over.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
		
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
			owner.showDialog(2);
	}


}
