/*
 * Opens dialog 2 on Audio71232 for an AudioItem without any lookup result: dialog 3 is removed,
 * infoTask and pendingItem are cleared, and only title and description are taken from the item.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71232ShowTrackInfoRunnable
    implements Runnable
{
    final Audio71232 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // These fields are blanked so that values from an earlier track do not remain.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }

    Audio71232ShowTrackInfoRunnable(Audio71232 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
