/*
 * Passes fetched metadata for one item to Audio71322.showTrackInfo. On an error it keeps the text
 * in lastBadHtml only for two codes.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71322MetadataListener implements StreamInfoTask.TrackListener {
   Audio71322MetadataListener(Audio71322 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   final AudioItem item;
   final Audio71322 outer;

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.outer.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String html, int code) {
      if (code == StreamInfoTask.ERROR_CONTENT_TYPE || code == StreamInfoTask.ERROR_BAD_HTML) {
         this.outer.lastBadHtml = html;
      }

   }
}
