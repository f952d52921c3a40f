/*
 * Handles a finished track info load for one AudioItem on Audio71236. It closes dialog 3, clears
 * infoTask and pendingInfoItem, takes title and description from the item and artist, album and
 * year from trackInfo, blanks infoShoutcast, resets trackInfoScrollY to 0 and then shows dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71236TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio71236 activity;
    final AudioItem item;

    Audio71236TrackInfoLoadedCallback(Audio71236 activity, AudioItem item) {
        super();

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingInfoItem = null;
        // The title always comes from the item, even when trackInfo is present.
        activity.infoTitle = this.item.title;

        // A null trackInfo still opens dialog 2, with those three fields as empty strings.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        }
        else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }

        activity.infoShoutcast = "";
        activity.infoDescription = this.item.description;
        activity.trackInfoScrollY = 0;
        // Set before showDialog(2) runs.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
