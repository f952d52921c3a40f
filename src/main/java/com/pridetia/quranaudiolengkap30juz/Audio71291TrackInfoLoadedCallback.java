/*
 * Callback for a finished track-info fetch. It clears the loader state on the activity, copies the
 * item's title and description plus any fetched artist, album and year, and then opens dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71291TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audio71291 activity;
  final AudioItem item;

  Audio71291TrackInfoLoadedCallback(Audio71291 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.infoLoader = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    // A null trackInfo still shows the dialog, with those three fields set to empty strings.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
