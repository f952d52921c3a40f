/*
 * Connects a StreamInfoTask for one AudioItem to Audio71253: metadata is passed with the item to
 * showTrackInfo, and for two error codes the string argument is saved in lastHtml.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71253MetadataListener implements StreamInfoTask.TrackListener
{
	final Audio71253 audio;
    final AudioItem item;

    Audio71253MetadataListener(Audio71253 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        audio.showTrackInfo( item, metadata );
    }

	@Override
	public final void onError(String url, int errorCode)
    {
        if ( errorCode == StreamInfoTask.ERROR_CONTENT_TYPE ||
            errorCode == StreamInfoTask.ERROR_BAD_HTML)
            audio.lastHtml = url;
    }

}
