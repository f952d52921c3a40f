package com.pridetia.quranaudiolengkap30juz;

final class Audio71279MetadataListener implements StreamInfoTask.TrackListener
{
	private final Audio71279 outer;

	private final AudioItem item;

	Audio71279MetadataListener(Audio71279 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String uri, int code)
	{
		switch(code)
		{
			// Only these two codes keep the raw response in lastBadHtml. Any other code leaves it
			// unchanged.
			case StreamInfoTask.ERROR_CONTENT_TYPE:
			case StreamInfoTask.ERROR_BAD_HTML:
			{
				outer.lastBadHtml = uri;
				break;
			}
		}
	}
}
