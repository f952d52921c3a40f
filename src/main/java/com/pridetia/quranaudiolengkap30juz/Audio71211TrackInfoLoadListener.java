/*
 * Ends Audio71211's track-info request for one item: it clears pendingTask and pendingItem, then
 * copies title and description from the item and artist, album and year from the result.
 */
package com.pridetia.quranaudiolengkap30juz;

/**
 * Uses empty strings when trackInfo is null, then shows dialog 2 in place of dialog 3.
 */
final class Audio71211TrackInfoLoadListener implements TrackInfoCallback {
	Audio71211TrackInfoLoadListener(Audio71211 audio, AudioItem item) {
		this.audio= audio;
		this.item= item;
	}
	final Audio71211 audio;
	final AudioItem item;
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.pendingTask= null;
		audio.pendingItem= null;
		audio.trackInfoTitle= item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist= trackInfo.artist;
			audio.trackInfoAlbum= trackInfo.album;
			audio.trackInfoYear= trackInfo.year;
		}
		else {
			audio.trackInfoArtist= "";
			audio.trackInfoAlbum= "";
			audio.trackInfoYear= "";
		}
		audio.trackInfoShoutcast= "";
		audio.trackInfoDescription= item.description;
		// trackInfoScrollY restarts at 0, and showingTrackInfo is set before dialog 2 is shown.
		audio.trackInfoScrollY= 0;
		audio.showingTrackInfo= true;
		audio.showDialog(2);
	}
}
