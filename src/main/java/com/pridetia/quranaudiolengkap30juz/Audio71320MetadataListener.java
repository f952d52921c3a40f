package com.pridetia.quranaudiolengkap30juz;

/**
 * 
 * Hands fetched track metadata to the activity and keeps the response text of some failed fetches.
 * 
 */
final class Audio71320MetadataListener implements StreamInfoTask.TrackListener
{
	/**
	 * Holds the activity and item so the callbacks can reach them.
	 */
	final Audio71320 owner;
	final AudioItem item;
	
	Audio71320MetadataListener(final Audio71320 owner,final AudioItem item)
	{
		super();
		
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int responseCode)
	{
		// the response text is kept only for these two error codes
		if (responseCode == StreamInfoTask.ERROR_CONTENT_TYPE
		|| responseCode == StreamInfoTask.ERROR_BAD_HTML)
		{
			// Keeps only the latest such response, replacing any earlier one.
			this.owner.lastBadHtml = html;
		}
	}


}
