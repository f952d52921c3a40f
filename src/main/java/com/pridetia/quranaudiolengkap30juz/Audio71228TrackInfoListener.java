/*
 * Receives the track info looked up for one AudioItem, removes dialog 3, clears Audio71228's
 * pending task and item, fills its track-info fields and opens dialog 2 scrolled to the top.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71228TrackInfoListener implements TrackInfoCallback {
    final Audio71228 owner;
    final AudioItem item;

    Audio71228TrackInfoListener(Audio71228 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year so values from
        // an earlier track are not shown.
        if (trackInfo == null) {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        } else {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.infoScrollY = 0;
        owner.showDialog(2);
    }

}
