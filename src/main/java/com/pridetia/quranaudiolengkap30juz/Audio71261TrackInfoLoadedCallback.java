/*
 * Copies a TrackInfo result for one AudioItem into the Audio71261 owner's track-info fields and
 * swaps dialog 3 for dialog 2. Title and description always come from the item.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71261TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.trackInfoTitle = item.title;
        // A null result counts as no data, so artist, album and year become empty strings. That
        // leaves the same state Audio71261ShowTrackInfoRunnable sets.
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
        activity.pendingItem = null;
        activity.showDialog(2);
    }

    final Audio71261 activity;
    final AudioItem item;

    Audio71261TrackInfoLoadedCallback(Audio71261 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
