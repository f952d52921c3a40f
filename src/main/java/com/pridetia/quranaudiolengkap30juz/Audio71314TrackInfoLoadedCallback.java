package com.pridetia.quranaudiolengkap30juz;

final class Audio71314TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio71314 this$0;
	final AudioItem val$item;

	Audio71314TrackInfoLoadedCallback(Audio71314 audio71314, AudioItem audioitem) {
		this.this$0 = audio71314;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result still opens the dialog, with empty artist, album and year. Title and
		// description always come from the item, so nothing from a previous track remains.
		if (trackinfo != null) {
			this.this$0.trackInfoArtist = trackinfo.artist;
			this.this$0.trackInfoAlbum = trackinfo.album;
			this.this$0.trackInfoYear = trackinfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		// Set before showDialog, so the flag is already true while the dialog is being shown.
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
