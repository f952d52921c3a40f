package com.pridetia.quranaudiolengkap30juz;

/**
 * Uses empty strings when trackInfo is null, then shows dialog 2 in place of dialog 3.
 */
final class Audio71211TrackInfoLoadListener implements TrackInfoListener {
	Audio71211TrackInfoLoadListener(Audio71211 audio, AudioItem item) {
		this.audio= audio;
		this.item= item;
	}
	final Audio71211 audio;
	final AudioItem item;
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfoView();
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
		// The views are filled only after every field is set, so none of them show values from the
		// previous item.
		audio.fillTrackInfoViews();
		audio.showingTrackInfo= true;
		audio.refreshTrackInfoDialog();
		audio.showDialog(2);
	}
}
