/*
 * Binds one AudioItem to an Audio71287 activity: metadata goes on to the activity's showTrackInfo,
 * and the uri of selected errors is saved on the activity.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71287MetadataListener
        implements StreamInfoTask.TrackListener {
    final Audio71287 activity;
    final AudioItem track;

    Audio71287MetadataListener(Audio71287 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        // The track captured at construction is sent along, so the info shows for the item that
        // started the request.
        this.activity.showTrackInfo(this.track, trackmetadata);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 record the uri in lastBad7Html. Any other code leaves it
        // unchanged.
        if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML) {
            this.activity.lastBad7Html = uri;
        }
    }
}
