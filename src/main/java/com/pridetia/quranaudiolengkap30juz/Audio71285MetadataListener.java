/*
 * Receives stream metadata or an error for one AudioItem and passes the result back to its
 * Audio71285 activity.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71285MetadataListener
	implements StreamInfoTask.TrackListener 
{
	
	final Audio71285
		activity;
		
	final AudioItem
		item;
		
	@Override
	public final void onMetadata(TrackMetadata trackResult) {
		// The stored item is passed along, so the metadata is shown against the track this
		// listener was created for.
		activity
			.showTrackInfo
			(
				item,
				trackResult
			);
	}

	@Override
	public final void onError(String uri, int errorKind) {
		// Only error kinds -3 and -1 record the failing URL. Every other kind is ignored.
		if (errorKind == StreamInfoTask.ERROR_CONTENT_TYPE || errorKind == StreamInfoTask.ERROR_BAD_HTML) {
			activity
				.lastBadHtml = uri;
		}
	}

	Audio71285MetadataListener(Audio71285 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
