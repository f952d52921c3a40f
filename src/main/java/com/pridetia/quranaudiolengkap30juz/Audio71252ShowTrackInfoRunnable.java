/*
 * Shows dialog 2 for an item from its own title and description alone, after removing dialog 3 and
 * dropping infoTask and pendingInfoItem; artist, album, year and shoutcast are left blank.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71252ShowTrackInfoRunnable implements Runnable {
	final Audio71252 activity;
	final AudioItem item;
	
	Audio71252ShowTrackInfoRunnable(Audio71252 activity, AudioItem item) {
		super();
		this.activity=activity;
		this.item=item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.infoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
