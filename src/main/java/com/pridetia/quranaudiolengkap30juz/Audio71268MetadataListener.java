package com.pridetia.quranaudiolengkap30juz;

/**
 * Ties one AudioItem to a metadata fetch, so the result reaches the activity together with the
 * item it was requested for.
 */
final class Audio71268MetadataListener implements StreamInfoTask.TrackListener {
	/** <code>final</code> copy of the owning <code>Audio71268</code> activity*/
	final Audio71268 owner;
	/** <code>final</code> copy of the <code>AudioItem</code> being looked up*/
	final AudioItem item;

	/**
	 * Constructor that just keeps copies of its params.
	 * @param owner instance of the <code>Audio71268</code> activity
	 * @param item the <code>AudioItem</code> being looked up
	 */
	Audio71268MetadataListener(Audio71268 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Forwards the <code>TrackMetadata</code> back to the activity.
	 * @param metadata the <code>TrackMetadata</code> for the track
	 */
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	/**
	 * Remembers the message as the last bad HTML address for error codes -3 and -1.
	 * @param message the text reported with the error
	 * @param error the error code
	 */
	@Override
	public final void onError(String message, int error) {
		// Any other error code is dropped, leaving lastBadHtml unchanged.
		if (error == StreamInfoTask.ERROR_CONTENT_TYPE
				||  error == StreamInfoTask.ERROR_BAD_HTML) {
			owner.lastBadHtml = message;
		}
	}
}
