/*
 * Fallback for Audio71239 that closes dialog 3, clears metadataTask and gettingTrackItem, and
 * shows dialog 2 with the item's title and description while artist, album, year and shoutcast are
 * empty strings.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71239ShowTrackInfoRunnable
	implements Runnable {

	final Audio71239 owner;
	final AudioItem item;

	Audio71239ShowTrackInfoRunnable(Audio71239 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.gettingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
