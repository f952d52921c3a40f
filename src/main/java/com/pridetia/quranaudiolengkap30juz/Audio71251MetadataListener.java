/*
 * Passes stream-info results for one AudioItem to the owning Audio71251. Metadata goes to
 * showTrackInfo with the stored item, and errors only record the response text, for two status
 * codes.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71251MetadataListener implements StreamInfoTask.TrackListener {
    final Audio71251 owner;
    final AudioItem item;

    Audio71251MetadataListener(Audio71251 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
      this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public void onError(String html, int status) {
      // Keep the response text only for these two failure codes.
      if (status == StreamInfoTask.ERROR_CONTENT_TYPE || status == StreamInfoTask.ERROR_BAD_HTML)
        this.owner.lastBadHtml = html;
    }
}
