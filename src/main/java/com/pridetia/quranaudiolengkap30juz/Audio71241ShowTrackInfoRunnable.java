/*
 * Shows the track info dialog for one AudioItem from its own title and description only. run
 * closes dialog 3, clears trackInfoTask and pendingTrackInfoItem, empties artist, album, year and
 * shoutcast, resets trackInfoScrollY to 0 and opens dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71241ShowTrackInfoRunnable
    implements Runnable
{

    Audio71241ShowTrackInfoRunnable(Audio71241 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Audio71241 owner;
    private final AudioItem item;

}
