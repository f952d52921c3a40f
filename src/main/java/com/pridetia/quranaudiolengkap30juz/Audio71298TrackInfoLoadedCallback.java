/*
 * Callback for a finished track-info fetch. It closes dialog 3, clears currentTask and
 * pendingTrackItem, copies the item's title and description and any fetched artist, album and
 * year, and then opens dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71298TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final Audio71298 owner;
    final AudioItem item;

    Audio71298TrackInfoLoadedCallback(Audio71298 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.currentTask = null;
            owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year but still opens the dialog.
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
        // Shoutcast is cleared whichever branch ran.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
