package com.pridetia.quranaudiolengkap30juz;

final class Audio71213MetadataListener
	implements StreamInfoTask.TrackListener
{
	final Audio71213 owner;
	final AudioItem audioItem;

	Audio71213MetadataListener(Audio71213 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onError(String html, int statusCode)
	{
		// Only status codes -3 and -1 keep the returned HTML on the owner; others are ignored.
		if (statusCode == -3 || statusCode == -1)
		{
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		owner.showTrackInfo(audioItem, metadata);
	}

}
