/*
 * Hands metadata to the Audio71267 owner's showTrackInfo along with the AudioItem fixed at
 * construction.
 */
package com.pridetia.quranaudiolengkap30juz;

/*
 * Receives the result of a track metadata download.
 */
final class Audio71267MetadataListener implements StreamInfoTask.TrackListener {

  final Audio71267 owner;
  final AudioItem track;

  Audio71267MetadataListener(Audio71267 owner, AudioItem track) {
	  this.owner = owner;
    this.track = track;
  }

@Override
public final void onMetadata(TrackMetadata trackMetadata) {
    owner.showTrackInfo(track, trackMetadata);
  }

@Override
public final void onError(String url, int error) {
    // Other codes are dropped. These two overwrite lastBadHtml, so only the latest such string is
    // kept.
    if (error == StreamInfoTask.ERROR_CONTENT_TYPE || error == StreamInfoTask.ERROR_BAD_HTML) {
      owner.lastBadHtml = url;
    }	  
  }
 
}
