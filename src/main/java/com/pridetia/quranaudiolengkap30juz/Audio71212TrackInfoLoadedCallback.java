/*
 * Takes the result of the owner's track info fetch for one item. Dialog 3 is closed and the
 * pending task and item are cleared. The info fields are then filled from the item and the
 * TrackInfo before dialog 2 opens.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71212TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio71212 activity;

    final AudioItem item;

    Audio71212TrackInfoLoadedCallback(Audio71212 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // When trackInfo is null, artist, album and year are set to empty strings, never left
        // from an earlier item.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position goes back to zero for each item, so dialog 2 does not keep an
        // earlier item's offset.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
