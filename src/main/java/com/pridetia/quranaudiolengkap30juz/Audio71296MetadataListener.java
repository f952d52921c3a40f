/*
 * Listener for a StreamInfoTask that passes the metadata for one AudioItem to showTrackInfo and
 * records the text of selected errors.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71296MetadataListener
	implements StreamInfoTask.TrackListener
{

	Audio71296MetadataListener(Audio71296 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		this.activity.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String text, int errorCode)
	{
		// Only content-type and bad-HTML errors set lastBadHtml. Other codes leave it unchanged.
		if (errorCode == StreamInfoTask.ERROR_CONTENT_TYPE || errorCode == StreamInfoTask.ERROR_BAD_HTML)
		{
			this.activity.lastBadHtml = text;
		}
	}

	final Audio71296 activity;
	final AudioItem item;
}
