/*
 * Runnable that opens dialog 2 using only the AudioItem. It closes dialog 3, nulls trackInfoTask
 * and gettingTrackInfo, copies title and description, and empties artist, album, year and
 * Shoutcast so no earlier track's values remain in them.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71305ShowTrackInfoRunnable
    implements Runnable
{

    final Audio71305 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfo = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio71305ShowTrackInfoRunnable(Audio71305 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
