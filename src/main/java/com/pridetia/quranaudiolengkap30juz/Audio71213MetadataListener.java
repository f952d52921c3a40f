/*
 * Receives stream-info callbacks for one AudioItem: metadata goes to the owner's showTrackInfo
 * with that item, and content-type or bad-HTML errors record the failing uri.
 */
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
	public final void onError(String uri, int statusCode)
	{
		// Other error codes leave lastBadHtml as it was.
		if (statusCode == StreamInfoTask.ERROR_CONTENT_TYPE || statusCode == StreamInfoTask.ERROR_BAD_HTML)
		{
			owner.lastBadHtml = uri;
		}
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		owner.showTrackInfo(audioItem, metadata);
	}

}
