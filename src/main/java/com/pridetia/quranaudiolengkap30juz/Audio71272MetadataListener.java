/*
 * Relays a StreamInfoTask result for one AudioItem to its Audio71272 owner: metadata goes to
 * showTrackInfo with that item.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71272MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71272 activity;

    Audio71272MetadataListener(Audio71272 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String i_html, int i_status) {
        // Only the responses of status -3 and -1 are kept
        if ( i_status!=StreamInfoTask.ERROR_CONTENT_TYPE && i_status!=StreamInfoTask.ERROR_BAD_HTML )
            return;
        // Overwrites any earlier value, so lastBadHtml holds only the most recent response that
        // passes the check above.
        activity.lastBadHtml = i_html;
    }

    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }
}
