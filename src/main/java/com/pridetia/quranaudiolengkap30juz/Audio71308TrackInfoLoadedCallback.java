/*
 * Receives the TrackInfo for one item and shows it on an Audio71308 activity. It removes dialog 3
 * and nulls metadataTask and pendingInfoItem. Title and description come from the item, and
 * artist, album and year come from trackInfo. It then clears the shoutcast field, resets the
 * scroll offset to 0 and shows dialog 2, so every field is set before the dialog appears.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71308TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio71308 activity;

    Audio71308TrackInfoLoadedCallback(Audio71308 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null.
        // showingTrackInfo is set before dialog 2 is shown.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both branches, even when trackInfo is present.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
