package com.pridetia.quranaudiolengkap30juz;

final class Audio71221TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio71221 activity;
    final AudioItem item;

    Audio71221TrackInfoLoadedCallback(Audio71221 audio71221, AudioItem audioItem) {
        activity = audio71221;
        item = audioItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo audioItem) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.currentTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (audioItem != null) {
            activity.trackInfoArtist = audioItem.artist;
            activity.trackInfoAlbum = audioItem.album;
            activity.trackInfoYear = audioItem.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared, for both a null and a non-null result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.infoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
