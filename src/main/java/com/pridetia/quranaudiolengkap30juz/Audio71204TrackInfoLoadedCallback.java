/*
 * Receives the TrackInfo for one item when its fetch ends. It closes dialog 3, drops the owner's
 * pending task and item, then fills the info fields and opens dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71204TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio71204 outer;

    final AudioItem item;

    Audio71204TrackInfoLoadedCallback(Audio71204 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
	    outer.removeDialog(3);
	    outer.currentTask = null;
	    outer.pendingItem = null;
	    outer.trackInfoTitle = item.title;
	    // A null trackinfo means the tags could not be read. Artist, album and year then become
	    // empty strings rather than keeping an earlier item's values.
	    if (trackinfo != null) {
		    outer.trackInfoArtist = trackinfo.artist;
		    outer.trackInfoAlbum = trackinfo.album;
		    outer.trackInfoYear = trackinfo.year;
	    } else {
		    outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
	    }
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;
	    outer.trackInfoScrollY = 0;
	    outer.showingTrackInfo = true;
	    // showingTrackInfo is set before the dialog appears.
	    outer.showDialog(2);
    }
}
