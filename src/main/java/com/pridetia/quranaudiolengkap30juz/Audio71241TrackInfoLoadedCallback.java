/*
 * Applies a TrackInfo result for one AudioItem to the owner's track info fields and shows dialog
 * 2. Dialog 3 is closed and trackInfoTask and pendingTrackInfoItem are cleared first.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71241TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    Audio71241TrackInfoLoadedCallback(Audio71241 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // With a null trackinfo the dialog still opens, showing empty artist, album and year
        // alongside the item's title and description.
        if(trackinfo != null)
        {
        	owner.trackInfoArtist = trackinfo.artist;
        	owner.trackInfoAlbum = trackinfo.album;
        	owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
    	owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Audio71241 owner;
    private final AudioItem item;

}
