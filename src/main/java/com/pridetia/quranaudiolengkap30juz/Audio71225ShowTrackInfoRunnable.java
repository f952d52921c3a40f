/*
 * Opens the track-info dialog for one fixed item with no fetched data. It removes dialog 3, drops
 * the outer activity's current task and pending item, fills only the title and description, resets
 * the scroll and shows dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71225ShowTrackInfoRunnable implements Runnable {
	
	private final /* synthetic */ AudioItem item;

	Audio71225ShowTrackInfoRunnable(Audio71225 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same display as the track-info callback but without metadata.
		this.outer.removeDialog(3);
		this.outer.currentTask = null;
		this.outer.pendingItem = null;
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoShoutcast = "";
		this.outer.infoDescription = this.item.description;
		this.outer.infoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}

	private final /* synthetic */ Audio71225 outer;
}
