package com.pridetia.quranaudiolengkap30juz;

final class Audio71213$16
	implements MetadataFetchTask.TrackListener
{
	final Audio71213 owner;
	final AudioItem audioItem;

	Audio71213$16(Audio71213 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStatus(String html, int statusCode)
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
		Audio71213.access$3300(owner, audioItem, metadata);
	}

}
