package com.pridetia.quranaudiolengkap30juz;

final class Audio71296TrackInfoLoadedCallback
	implements TrackInfoCallback
{

	Audio71296TrackInfoLoadedCallback(Audio71296 activity, AudioItem audioItem)
	{
		this.this$0 = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown at the end.
		this$0.removeDialog(3);
		this.this$0.pendingTask = null;
		this.this$0.pendingItem = null;
		this.this$0.trackInfoTitle = this.item.title;
		// Null info still shows the dialog, with empty artist, album and year. Title and
		// description always come from the item.
		if (info != null)
		{
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

	final Audio71296 this$0;
	final AudioItem item;
}
