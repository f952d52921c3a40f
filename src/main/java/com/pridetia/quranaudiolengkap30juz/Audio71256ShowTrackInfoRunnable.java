/*
 * Opens dialog 2 for an item with only its own title and description, after removing dialog 3 and
 * clearing metadataTask and pendingItem; artist, album, year and shoutcast become empty strings
 * and the scroll becomes 0.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71256ShowTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingItem = null;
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

    final Audio71256 activity;
    final AudioItem item;

    Audio71256ShowTrackInfoRunnable(Audio71256 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
