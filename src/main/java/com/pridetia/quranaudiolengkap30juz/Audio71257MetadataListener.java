package com.pridetia.quranaudiolengkap30juz;

/**
 * Metadata listener bound to one item and its activity.
 */
final class Audio71257MetadataListener implements StreamInfoTask.TrackListener {
	
	final Audio71257 activity;
	final AudioItem item;
	
	Audio71257MetadataListener(final Audio71257 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	/**
	 *  Shows the track info for the item using the fetched metadata.
	 *  @param trackMetadata the fetched metadata.
	 */
	@Override
	public final void onMetadata(final TrackMetadata trackMetadata) {
		activity.postTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(final String error, final int origin) {
		// Only origins -3 and -1 store the error text in lastBadHtml. Any other origin is ignored.
		switch(origin) {
			case StreamInfoTask.ERROR_CONTENT_TYPE:
			case StreamInfoTask.ERROR_BAD_HTML:
		
			activity.lastBadHtml = error;
			default:
				break;
		}
	}
}
