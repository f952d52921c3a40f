/*
 * Clears the activity's pending fetch state and fills its track fields from the item's title and
 * description, with the other fields blank, then swaps dialog 3 for dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

/**
 * Sets the same values as Audio71220TrackInfoLoadedCallback does with null info.
 */
final class UiRefreshRunnable implements Runnable {

	UiRefreshRunnable(Audio71220 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.pendingItem = null;
		
		activity.trackTitle = this.item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = this.item.description;
		// Resetting the scroll to 0 makes the info dialog open at its top.
		activity.trackInfoScrollY = 0;
		
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
	final Audio71220 activity;
	final AudioItem item;
}
