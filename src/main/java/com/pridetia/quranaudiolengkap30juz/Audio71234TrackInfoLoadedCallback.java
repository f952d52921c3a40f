package com.pridetia.quranaudiolengkap30juz;

final class Audio71234TrackInfoLoadedCallback implements TrackInfoCallback {

    final AudioItem item;
    final Audio71234 owner;

    Audio71234TrackInfoLoadedCallback(Audio71234 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Fields are filled before the dialog is shown. A null
     * trackinfo clears artist, album and year so values from an earlier track never remain.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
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
