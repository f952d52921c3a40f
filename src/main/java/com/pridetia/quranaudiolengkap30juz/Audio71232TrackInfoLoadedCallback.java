/*
 * Applies a finished track-info lookup to Audio71232: it removes dialog 3, clears infoTask and
 * pendingItem, fills the track-info fields from the item and result, and calls showDialog(2).
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71232TrackInfoLoadedCallback
    implements TrackInfoCallback
{
    final Audio71232 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // A null result gives empty artist, album and year, so dialog 2 still opens with the title
        // and description.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // trackInfoShowing is set after the fields are filled.
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }

    Audio71232TrackInfoLoadedCallback(Audio71232 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
