package com.pridetia.quranaudiolengkap30juz;

final class Audio71220TrackInfoLoadedCallback implements TrackInfoCallback {

	Audio71220TrackInfoLoadedCallback(Audio71220 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		
		activity.updateTrackNavButtons();
		
		activity.trackTitle = this.item.title;
		// Without track info, artist, album and year are blanked so the previous track's values
		// are not shown.
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = this.item.description;
		
		// Saved only after every field is assigned; the views are refreshed and dialog 2 shown
		// afterwards.
		activity.saveTrackInfo();
		activity.showingTrackInfo = true;
		activity.setTrackInfoViews();
		activity.showDialog(2);
	}
	
	final Audio71220 activity;
	final AudioItem item;
}
