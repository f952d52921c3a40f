/*
 * Fills Audio71320's track info fields when the lookup answers. It removes dialog 3 and clears
 * trackInfoTask and pendingTrackInfoItem. Title and description come from the item, and artist,
 * album and year come from trackInfo, or "" if it is null. It blanks Shoutcast, resets the scroll
 * position and opens dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71320TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio71320 owner;
	final AudioItem item;
	
	Audio71320TrackInfoLoadedCallback(final Audio71320 owner,final AudioItem item)
	{
		super();
		
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		
		owner.trackInfoTitle = item.title;
		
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
        owner.trackInfoDescription = item.description;
        
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true; //trackInfo might be null, but the item alone is enough to show track info
		owner.showDialog(2);
	}


}
