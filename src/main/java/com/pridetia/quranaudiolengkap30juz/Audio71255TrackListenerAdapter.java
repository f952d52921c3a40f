/*
 * Forwards a StreamInfoTask's metadata for one AudioItem to Audio71255.showTrackInfo; for two
 * error codes it stores the html argument in lastHtml, and any other code leaves lastHtml
 * unchanged.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71255TrackListenerAdapter implements StreamInfoTask.TrackListener {

	final Audio71255 outer;
	final AudioItem item;

	Audio71255TrackListenerAdapter(Audio71255 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override public final void onMetadata(TrackMetadata metadata)
	{
		outer.showTrackInfo(item, metadata);
	}

	@Override public final void onError(String html, int errorCode)
	{
		// Keep the response text for these error codes
		if (errorCode == StreamInfoTask.ERROR_CONTENT_TYPE || errorCode == StreamInfoTask.ERROR_BAD_HTML)
			outer.lastHtml = html;
	}
}
