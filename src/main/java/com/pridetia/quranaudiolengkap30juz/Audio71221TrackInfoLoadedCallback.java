package com.pridetia.quranaudiolengkap30juz;

/**
 * Receives the TrackInfo fetched for one item. Dialog 3 is closed, currentTask and pendingItem are
 * cleared, the info fields are filled, and dialog 2 opens once every field is set.
 */
final class Audio71221TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio71221 activity;
    final AudioItem item;

    Audio71221TrackInfoLoadedCallback(Audio71221 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // A null trackInfo gives empty artist, album and year, so no tags from an earlier item
        // remain.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.infoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
