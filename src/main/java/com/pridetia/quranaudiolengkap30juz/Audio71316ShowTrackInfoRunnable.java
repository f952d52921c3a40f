/*
 * Runnable for one item that takes the activity from dialog 3 to dialog 2. It nulls metadataTask
 * and gettingTrackInfoItem, writes the shared trackInfo fields, resets the scroll and sets
 * showingTrackInfo, all before showDialog(2).
 */
package com.pridetia.quranaudiolengkap30juz;

/**
 * Shows the item with every metadata field blanked, using only the item's own title and
 * description.
 */
final class Audio71316ShowTrackInfoRunnable
    implements Runnable
{
    final Audio71316 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // This is the same clearing as the loaded callback.
        activity.metadataTask = null;
        activity.gettingTrackInfoItem = null;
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

    Audio71316ShowTrackInfoRunnable(Audio71316 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
