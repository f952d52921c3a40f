/*
 * Opens the track info dialog for one AudioItem without fetched data: run closes dialog 3, clears
 * the activity's infoTask and trackInfoItem, sets title and description from the item, blanks the
 * other fields and shows dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71240ShowTrackInfoRunnable
    implements Runnable
{

    final Audio71240 activity;
    final AudioItem item;

    Audio71240ShowTrackInfoRunnable(Audio71240 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoItem = null;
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
}
