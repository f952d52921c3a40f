/*
 * Shows dialog 2 for an item without fetched metadata. After dialog 3 is removed and infoLoader
 * and pendingInfoItem are cleared, it takes the title and description from the item, blanks the
 * other fields and resets the scroll.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71254ShowTrackInfoRunnable
 implements Runnable
{
    final Audio71254 activity;
    final AudioItem item;

    Audio71254ShowTrackInfoRunnable( Audio71254 activity,  AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.infoLoader = null;
        activity.pendingInfoItem = null;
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
