/*
 * Fallback runnable that closes the GET_TRACK_INFO_ID dialog, clears the pending lookup, and opens
 * TRACK_INFO_ID with only the item's title and description.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71245ShowTrackInfoRunnable implements Runnable
{
    final Audio71245 activity;
    final AudioItem item;

    Audio71245ShowTrackInfoRunnable (final Audio71245 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run ()
    {
        activity.removeDialog (Audio71245.GET_TRACK_INFO_ID);
        // Clearing infoTask and pendingItem ends the pending lookup for this item.
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.infoTitle = item.title;
        {
            // Only the title and description come from the item. Everything else is blank.
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
            activity.infoShoutcast = "";
            activity.infoDescription = item.description;
        }
        // Scroll returns to zero, and showingTrackInfo is true before showDialog builds the
        // dialog.
        activity.infoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog (Audio71245.TRACK_INFO_ID);
    }
}
