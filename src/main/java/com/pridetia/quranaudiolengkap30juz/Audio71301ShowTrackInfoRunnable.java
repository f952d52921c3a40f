/*
 * Shows dialog 2 for an item with no looked-up track info. It removes dialog 3 and nulls the
 * owner's task and pending item. Title and description come from the item, the scroll resets to 0,
 * and showingTrackInfo is set before showDialog(2).
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71301ShowTrackInfoRunnable
    implements Runnable
{

    final Audio71301 outer;
    final AudioItem item;

    Audio71301ShowTrackInfoRunnable(Audio71301 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        // These fields are blanked so values from an earlier track do not remain in the dialog.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
