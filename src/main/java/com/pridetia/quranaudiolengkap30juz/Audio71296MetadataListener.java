package com.pridetia.quranaudiolengkap30juz;

final class Audio71296MetadataListener
	implements StreamInfoTask.TrackListener
{

	Audio71296MetadataListener(Audio71296 activity, AudioItem audioItem)
	{
		this.this$0 = activity;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		this.this$0.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String text, int errorCode)
	{
		// Only codes -3 and -1 keep the text in lastBadHtml; every other error code is dropped.
		if (errorCode == -3 || errorCode == -1)
		{
			this.this$0.lastBadHtml = text;
		}
	}

	final Audio71296 this$0;
	final AudioItem item;
}
