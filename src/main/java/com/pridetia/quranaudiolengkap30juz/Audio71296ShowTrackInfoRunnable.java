package com.pridetia.quranaudiolengkap30juz;

final class Audio71296ShowTrackInfoRunnable
	implements Runnable
{

	Audio71296ShowTrackInfoRunnable(Audio71296 activity, AudioItem audioItem)
	{
		this.this$0 = activity;
		this.item = audioItem;
	}

	public final void run()
	{
		// Removes dialog 3 and shows dialog 2 using only the item's title and description; every
		// other field is emptied.
		this.this$0.removeDialog(3);
		this.this$0.pendingTask = null;
		this.this$0.pendingItem = null;
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

	final Audio71296 this$0;
	final AudioItem item;
}
