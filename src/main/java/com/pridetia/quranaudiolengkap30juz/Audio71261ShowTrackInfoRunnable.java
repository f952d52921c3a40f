/*
 * Fills the owner's track-info fields from the AudioItem alone and blanks artist, album, year and
 * shoutcast, then swaps dialog 3 for dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71261ShowTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The task and the pending item are both cleared before any field is filled, whereas
        // Audio71261TrackInfoLoadedCallback clears pendingItem only afterwards.
        activity.currentTask = null;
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

    final Audio71261 activity;
    final AudioItem item;

    Audio71261ShowTrackInfoRunnable(Audio71261 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
