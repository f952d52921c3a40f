/*
 * Turns a TrackInfo result for one AudioItem into the owner's track info dialog. It closes dialog
 * 3, clears the owner's trackInfoTask and pendingItem, copies title and description from the item
 * and artist, album and year from the result, then opens dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71237TrackInfoLoadedCallback
        implements TrackInfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingItem = null;

        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // All fields are assigned before showDialog(2) runs.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    final Audio71237 owner;

    Audio71237TrackInfoLoadedCallback(Audio71237 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    final AudioItem item;
}
