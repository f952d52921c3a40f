/*
 * Receives the fetched track info for one AudioItem, copies it into the owner's track-info fields
 * and opens dialog 2. The title and description always come from the item, not from the fetched
 * info.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71289TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio71289 owner;
    final AudioItem item;

    Audio71289TrackInfoLoadedCallback(Audio71289 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        // Clears the running task and the pending item first, so the owner no longer treats this
        // fetch as outstanding.
        owner.currentTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
