/*
 * Runs when a lookup for one AudioItem finishes, with or without a TrackInfo. It clears the
 * activity's trackInfoTask and trackInfoItem, fills the shared trackInfo fields from the item and
 * any result, and opens dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71312TrackInfoLoadedCallback implements TrackInfoCallback {
  final AudioItem item;
  final Audio71312 activity; 
  
  Audio71312TrackInfoLoadedCallback(final Audio71312 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.trackInfoItem = null;
    
    activity.trackInfoTitle = item.title;
    // A null result blanks artist, album and year rather than keeping a previous item's values.
    if (null != trackInfo) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // No Shoutcast value comes from this path, so it is always cleared.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    
    activity.trackInfoScrollY = 0;
    
    activity.showingTrackInfo = true;
    
    
    activity.showDialog(2);
  }
}
