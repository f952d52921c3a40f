package com.pridetia.quranaudiolengkap30juz;

final class Audio71217TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Audio71217 this$0;
	final AudioItem val$item;
	Audio71217TrackInfoLoadedCallback(Audio71217 audio71217audioplayeractivity, AudioItem audioitem) {
		this$0 = audio71217audioplayeractivity;
		val$item = audioitem;
	}
	
	/**
	 * Dialog 3 is removed first. When trackinfo is null, artist, album and year become empty
	 * strings.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		// The flag is set before dialog 2 opens, so it shows the filled fields.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
