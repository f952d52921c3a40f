package com.pridetia.quranaudiolengkap30juz;

final class Audio71221MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71221 activity;
    final AudioItem item;

    Audio71221MetadataListener(Audio71221 audio71221, AudioItem audioItem) {
        activity = audio71221;
        item = audioItem;
    }

	@Override
	public final void onMetadata(TrackMetadata tr) {
		activity.showTrackInfo(item, tr);
	}
	
    @Override
    public final void onError(String response, int statusCode) {
        // The response is kept only for status codes -3 and -1. Any other code is ignored.
        if (statusCode == -3 || statusCode == -1) {
            activity.lastBadHtml = response;
        }
    }
}
