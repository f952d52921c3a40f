package com.pridetia.quranaudiolengkap30juz;

final class Audio71314$18 implements Runnable {

	final Audio71314 this$0;
	final AudioItem val$item;

	Audio71314$18(Audio71314 audio71314, AudioItem audioitem) {
		this.this$0 = audio71314;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio71314.access$5300(this.this$0);
		Audio71314.access$5500(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio71314.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
