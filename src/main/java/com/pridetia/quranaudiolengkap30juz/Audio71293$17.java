package com.pridetia.quranaudiolengkap30juz;

/**
 * Fills in the track info fields from the received track info and shows the track info dialog.
 */
final class Audio71293$17 implements TrackInfoListener {

    final Audio71293 outer;
    final AudioItem item;
    
    Audio71293$17(Audio71293 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

	/**
	 * A null trackInfo blanks artist, album and genre. Title and description always come from the
	 * item, and the comment is always cleared.
	 */
	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.cancelTrackInfoNotification();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoGenre = trackInfo.genre;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.stopTrackInfoProgress();
        outer.showDialog(2);
    }
}
