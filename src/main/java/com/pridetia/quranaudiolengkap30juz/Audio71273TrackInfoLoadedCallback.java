/*
 * Turns the result of a track-info request for one AudioItem into dialog 2. Dialog 3 is closed,
 * the activity's metadataTask and pendingItem are cleared, and the track fields are filled from
 * the result and the item before the dialog is shown.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71273TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio71273    activity;
    final AudioItem     item;

    /**
     * Replaces dialog 3 with dialog 2. Title and description always come from the item; null
     * metadata leaves artist, album and year blank.
     */
    @Override
    final public void onTrackInfo(final TrackInfo metadata) {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is blanked in both branches, so a value left from an earlier track never
        // appears here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio71273TrackInfoLoadedCallback(final Audio71273 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

}
