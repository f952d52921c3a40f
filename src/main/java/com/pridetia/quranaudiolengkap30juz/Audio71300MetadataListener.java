/*
 * Listener for a StreamInfoTask that sends the metadata for one AudioItem to the owner's
 * showTrackInfo and keeps the text of selected errors.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71300MetadataListener implements StreamInfoTask.TrackListener {
	
	Audio71300MetadataListener(Audio71300 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	final Audio71300 owner;
	
	final AudioItem item;

    /* (non-Javadoc)
     * @see StreamInfoTask.TrackListener#onMetadata(TrackMetadata)
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    /* (non-Javadoc)
     * @see StreamInfoTask.TrackListener#onError(String, int)
     */
    @Override
    public final void onError(String badHtml, int status) {
        // Only the content-type and bad-HTML statuses record badHtml. Any other status leaves
        // lastBadHtml as it was.
        if (status == StreamInfoTask.ERROR_CONTENT_TYPE || status == StreamInfoTask.ERROR_BAD_HTML) {
            owner.lastBadHtml = badHtml;
        }
    }

}
