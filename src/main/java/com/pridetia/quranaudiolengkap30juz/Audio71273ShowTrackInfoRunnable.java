/*
 * Fallback that opens the track info dialog without fetched data, first closing dialog 3 and
 * dropping the activity's metadataTask and pendingItem, then filling the fields from the item
 * alone.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71273ShowTrackInfoRunnable implements Runnable {
    final Audio71273    activity;
    final AudioItem     item;

    /**
     * Shows dialog 2 with only the item's title and description, leaving every other track field
     * blank.
     */
    @Override
    final public void run() {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Scrolling restarts at the top, so a scroll position left from a previously shown track
        // is discarded.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio71273ShowTrackInfoRunnable(final Audio71273 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

}
