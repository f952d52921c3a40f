/*
 * Copies a TrackInfo result into Audio71288's track fields and opens dialog 2. Dialog 3,
 * trackInfoTask and pendingTrackItem are all cleared first.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71288TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audio71288 activity;
  final AudioItem item;

  Audio71288TrackInfoLoadedCallback(Audio71288 activity,final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.pendingTrackItem = null;
    activity.trackTitle = item.title;
    // With a null result, artist, album and year are set to empty strings, so none keeps the
    // previous item's text.
    if (info != null) {
      activity.trackArtist = info.artist;
      activity.trackAlbum = info.album;
      activity.trackYear = info.year;
    }
    else {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
