package com.pridetia.quranaudiolengkap30juz;

final class Audio71322$16 implements MetadataFetchTask.TrackListener {
   Audio71322$16(Audio71322 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   final AudioItem item;
   final Audio71322 outer;

   @Override
   public final void onTrackMetadata(TrackMetadata metadata) {
      // Forwards the metadata together with the item captured when this listener was made.
      Audio71322.access$3300(this.outer, this.item, metadata);
   }

   @Override
   public final void onFailure(String html, int code) {
      // The HTML is kept only for codes -3 and -1. Other failures are ignored.
      if (code == -3 || code == -1) {
         this.outer.lastBadHtml = html;
      }

   }
}
