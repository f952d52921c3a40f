/*
 * Callback for a finished track-info fetch. It clears trackInfoTask and pendingTrackItem, copies
 * the item's title and description plus any fetched artist, album and year, and then opens dialog
 * 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71301TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final Audio71301 outer;
    final AudioItem item;

    Audio71301TrackInfoLoadedCallback(Audio71301 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // removeDialog discards managed dialog 3 rather than only hiding it, so a later
        // showDialog(3) builds it anew.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        // A null trackInfo blanks these three fields, and the dialog still opens.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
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
