/*
 * Copies a TrackInfo result for one AudioItem into the Audio71262 owner's track-info fields, then
 * swaps dialog 3 for dialog 2. Title and description always come from the item, whatever the
 * result holds.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71262TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio71262 activity;
    final AudioItem item;

    Audio71262TrackInfoLoadedCallback(Audio71262 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // With null info, artist, album and year become empty strings, which matches what
        // Audio71262ShowTrackInfoRunnable sets.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The stream info field is always cleared, even when info is present.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // The pending item is cleared only after the fields are filled, just before the dialog is
        // shown.
        this.activity.trackInfoItem = null;
        this.activity.showDialog(2);
    }
}
