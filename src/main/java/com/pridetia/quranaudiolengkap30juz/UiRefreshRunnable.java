package com.pridetia.quranaudiolengkap30juz;

/**
 * Sets the same values as Audio71220TrackInfoLoadedCallback does with null info, but refreshes the views
 * before the fields change.
 */
final class UiRefreshRunnable implements Runnable {

	UiRefreshRunnable(Audio71220 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.updateTrackNavButtons();
		activity.setTrackInfoViews();
		
		activity.trackTitle = this.item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = this.item.description;
		activity.saveTrackInfo();	
		
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
	final Audio71220 activity;
	final AudioItem item;
}
