package com.pridetia.quranaudiolengkap30juz;

/**
 * Forwards fetched metadata for one item to its activity and records which request URL failed.
 */
final class Audio71212MetadataListener implements StreamInfoTask.TrackListener {

    final Audio71212 activity;

    final AudioItem item;

    Audio71212MetadataListener(Audio71212 audio71212, AudioItem audioItem) {
        activity = audio71212;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        activity.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String requestURL, int httpStatus) {
        // Only the statuses -3 and -1 record failedUrl; any other status is ignored.
        switch(httpStatus) {
            case -3:
                activity.lastBadHtml = requestURL;
                break;
            case -1:
                activity.lastBadHtml = requestURL;
                break;
        }
    }
}
