package com.pridetia.quranaudiolengkap30juz;

final class Audio71217ShowTrackInfoRunnable implements Runnable {
	
	final Audio71217 this$0;
	final AudioItem val$item;
	
	Audio71217ShowTrackInfoRunnable(Audio71217 audio71217activity, AudioItem audioitem) {
		this$0 = audio71217activity;
		val$item = audioitem;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
