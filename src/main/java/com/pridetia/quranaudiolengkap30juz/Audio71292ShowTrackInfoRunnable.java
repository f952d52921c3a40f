/*
 * Runnable that opens dialog 2 for one captured item without loaded metadata, writing the item's
 * title and description into the Audio71292 fields and blanking the rest.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71292ShowTrackInfoRunnable implements Runnable
{

    final Audio71292 outer;
    final AudioItem item;



    Audio71292ShowTrackInfoRunnable(Audio71292 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

	@Override
    public void run()
    {
        // This fallback shows only the item's title and description. Every other field is blank.
        outer.removeDialog(3);
        // Drops the references to the task and the item before the fields are refilled.
        outer.infoTask = null;
        outer.trackInfoItem = null;
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        // The stored scroll offset starts at 0 for the new dialog.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
