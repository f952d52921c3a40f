package com.pridetia.quranaudiolengkap30juz;

/**
 * Callback for the metadata download of a track
 */
final class Audio71222MetadataTrackListener implements StreamInfoTask.TrackListener {
    final Audio71222 owner;
    final AudioItem item;

    /**
     * Each listener is bound to one item, so metadata from one download is applied to the track it
     * was requested for.
     */
    Audio71222MetadataTrackListener (final Audio71222 owner, final AudioItem item) {
this.owner = owner;
this.item = item;
    }

    @Override

    public final void onMetadata(TrackMetadata metadata) {
        // The item passed is always the one given at construction, not the currently playing
        // track.
        owner.showTrackInfo(item, metadata);
    }

    @Override

    public final void onError(String uri, int responseCode) {
        // Only kept for the response codes -3 and -1
        if (responseCode == StreamInfoTask.ERROR_CONTENT_TYPE || responseCode == StreamInfoTask.ERROR_BAD_HTML) {
            owner.lastBadHtml = uri;
        }
    }
}
