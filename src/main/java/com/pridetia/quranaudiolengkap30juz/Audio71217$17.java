package com.pridetia.quranaudiolengkap30juz;

final class Audio71217$17 implements TrackInfoCallback {
	
	final Audio71217 this$0;
	final AudioItem val$item;
	Audio71217$17(Audio71217 audio71217audioplayeractivity, AudioItem audioitem) {
		this$0 = audio71217audioplayeractivity;
		val$item = audioitem;
	}
	
	/**
	 * Dialog 3 is removed first. When trackinfo is null, artist, album and year become empty
	 * strings.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audio71217.resetTrackInfo(this$0);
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
		Audio71217.refreshTrackInfoFields(this$0);
		// The ready flag is set before the views refresh and dialog 2 opens, so both see the
		// filled fields.
		this$0.trackInfoReady = true;
		Audio71217.refreshTrackInfoViews(this$0);
		this$0.showDialog(2);
	}

}
