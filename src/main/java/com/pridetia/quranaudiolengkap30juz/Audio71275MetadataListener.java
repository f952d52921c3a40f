/*
 * Carries one AudioItem through a StreamInfoTask metadata fetch for Audio71275. onMetadata passes
 * the metadata and that item to showTrackInfo, while onError may record its url argument in
 * lastBadHtmlUrl.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71275MetadataListener implements StreamInfoTask.TrackListener {
   final Audio71275 audio;
   final AudioItem item;

   Audio71275MetadataListener(Audio71275 audio, AudioItem item) {
      super();
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onError(String url, int errorCode) {
       // Only these two error codes record the URL. Any other code is ignored.
       if (errorCode == StreamInfoTask.ERROR_CONTENT_TYPE || errorCode == StreamInfoTask.ERROR_BAD_HTML) {
           audio.lastBadHtmlUrl = url;
       }
   }

   @Override
   public final void onMetadata(TrackMetadata trackmetadata) {
       audio.showTrackInfo(item, trackmetadata);
   }
}
