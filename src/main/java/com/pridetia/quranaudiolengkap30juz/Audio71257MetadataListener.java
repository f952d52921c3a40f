package com.pridetia.quranaudiolengkap30juz;

/**
 * Metadata listener bound to one item and its activity.
 */
final class Audio71257MetadataListener implements com.pridetia.quranaudiolengkap30juz.StreamInfoTask.TrackListener {
	
	final Audio71257 this$0;
	final com.pridetia.quranaudiolengkap30juz.AudioItem val$item;
	
	Audio71257MetadataListener(final Audio71257 audio71257, final com.pridetia.quranaudiolengkap30juz.AudioItem audioitem) {
		super();
		this$0 = audio71257;
		val$item = audioitem;
	}

	/**
	 *  Shows the track info for the item using the fetched metadata.
	 *  @param trackMetadata the fetched metadata.
	 */
	@Override
	public final void onMetadata(final TrackMetadata trackMetadata) {
		this$0.postTrackInfo(val$item, trackMetadata);
	}

	@Override
	public final void onError(final String error, final int origin) {
		// Only origins -3 and -1 store the error text in lastBadHtml. Any other origin is ignored.
		switch(origin) {
			case -3:
			case -1:
		
			this$0.lastBadHtml = error;
			default:
				break;
		}
	}
}
