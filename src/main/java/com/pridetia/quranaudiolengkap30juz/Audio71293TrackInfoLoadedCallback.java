package com.pridetia.quranaudiolengkap30juz;

/**
 * Fills in the track info fields from the received track info and shows the track info dialog.
 */
final class Audio71293TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio71293 outer;
    final AudioItem item;
    
    Audio71293TrackInfoLoadedCallback(Audio71293 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

	/**
	 * A null trackInfo blanks artist, album and year. Title and description always come from the
	 * item, and the stream info is always cleared.
	 */
	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
