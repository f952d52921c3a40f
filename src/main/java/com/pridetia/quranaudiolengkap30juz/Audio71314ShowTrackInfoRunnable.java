package com.pridetia.quranaudiolengkap30juz;

final class Audio71314ShowTrackInfoRunnable implements Runnable {

	final Audio71314 this$0;
	final AudioItem val$item;

	Audio71314ShowTrackInfoRunnable(Audio71314 audio71314, AudioItem audioitem) {
		this.this$0 = audio71314;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
