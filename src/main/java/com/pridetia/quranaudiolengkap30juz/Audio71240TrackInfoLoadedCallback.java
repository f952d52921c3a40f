/*
 * Turns a TrackInfo result for one AudioItem into the activity's track info dialog: dialog 3 is
 * closed, infoTask and trackInfoItem are cleared, the fields are filled and dialog 2 is shown.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71240TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final Audio71240 activity;
    final AudioItem item;

    Audio71240TrackInfoLoadedCallback(Audio71240 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null trackinfo is allowed; artist, album and year then fall back to empty strings
        // while title and description still come from the item.
        if (trackinfo != null)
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
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
