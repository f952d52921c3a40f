/*
 * Receives the tag-reading result for one item, fills Audio71202's track-info fields from it and
 * from the item, then swaps dialog 3 for dialog 2. It clears the activity's trackTask and
 * pendingTrack, so the activity holds no request once this runs.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71202TrackInfoCallbackImpl implements TrackInfoCallback {
    final AudioItem item;
    final Audio71202 audio;

    Audio71202TrackInfoCallbackImpl(Audio71202 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.trackTask = null;
        this.audio.pendingTrack = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings
        // rather than left from an earlier track.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoYear = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoArtist = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // All trackInfo fields are filled in before the dialog is shown.
        this.audio.showDialog(2);
    }
}
