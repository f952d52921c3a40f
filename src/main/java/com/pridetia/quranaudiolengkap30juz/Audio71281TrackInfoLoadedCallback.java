/*
 * Applies a TrackInfo result to Audio71281 and shows dialog 2. It closes dialog 3, drops
 * pendingTask, fills the trackInfo fields from the captured item and the result, and clears
 * pendingItem.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71281TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio71281 owner;
    final AudioItem item;
    Audio71281TrackInfoLoadedCallback(Audio71281 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        // If the result is null, artist, album and year become empty strings, so none of them
        // keeps another item's value.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
