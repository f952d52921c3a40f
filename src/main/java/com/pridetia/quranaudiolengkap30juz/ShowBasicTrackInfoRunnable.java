/*
 * Fills the track-info fields of an Audio71211 from the AudioItem's title and description, blanks
 * the other fields, clears the pending task and item, then removes dialog 3 and shows dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class ShowBasicTrackInfoRunnable implements Runnable {
	ShowBasicTrackInfoRunnable(Audio71211 audio, AudioItem item) {
		this.audio= audio;
		this.item= item;
	}
	final Audio71211 audio;
	final AudioItem item;
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingTask= null;
		audio.pendingItem= null;
		audio.trackInfoTitle= item.title;
		audio.trackInfoArtist= "";
		audio.trackInfoAlbum= "";
		audio.trackInfoYear= "";
		audio.trackInfoShoutcast= "";
		audio.trackInfoDescription= item.description;
		audio.trackInfoScrollY= 0;
		audio.showingTrackInfo= true;
		audio.showDialog(2);
	}
}
