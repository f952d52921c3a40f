/*
 * Callback that shows dialog 2 once a TrackInfo lookup for one AudioItem ends. Dialog 3 is closed
 * and trackInfoTask and gettingTrackInfo are nulled first. Title and description always come from
 * the item, while artist, album and year come from the TrackInfo.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71305TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final Audio71305 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfo = null;
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, matching Audio71305ShowTrackInfoRunnable.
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
        // Shoutcast is emptied on both paths.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio71305TrackInfoLoadedCallback(Audio71305 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
