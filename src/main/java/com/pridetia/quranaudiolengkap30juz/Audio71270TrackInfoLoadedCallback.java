package com.pridetia.quranaudiolengkap30juz;

final class Audio71270TrackInfoLoadedCallback
	implements TrackInfoCallback {

	Audio71270TrackInfoLoadedCallback(Audio71270 audio, AudioItem item) {
		this$0 = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackinfo leaves artist, album and
		// year empty instead of stale values.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.infoTitle = item.title;
		if (trackinfo != null) {
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoYear = trackinfo.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoShoutcast = "";
		this$0.infoDescription = item.description;
		this$0.infoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio71270 this$0;
	final AudioItem item;
}
