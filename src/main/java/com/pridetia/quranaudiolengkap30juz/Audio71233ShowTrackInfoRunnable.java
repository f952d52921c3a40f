/*
 * Shows dialog 2 on Audio71233 for an AudioItem when there is no lookup result: dialog 3 is
 * removed, pendingTask and pendingItem are cleared, and the fields are set from the item.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71233ShowTrackInfoRunnable
    implements Runnable
{

    final Audio71233 activity;

    final AudioItem item;

    Audio71233ShowTrackInfoRunnable(Audio71233 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // Only title and description have a source here, so the other fields become empty.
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
