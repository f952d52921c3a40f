/*
 * Runnable that fills Audio71312's info fields from an AudioItem alone and shows dialog 2.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71312ShowTrackInfoRunnable implements Runnable {
  final AudioItem item;
  final Audio71312 activity; 
  
  Audio71312ShowTrackInfoRunnable(final Audio71312 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    // Dialog 3 is removed, and trackInfoTask and trackInfoItem are nulled, before any info field
    // is written.
    activity.removeDialog(3);
                    activity.trackInfoTask = null;
                    activity.trackInfoItem = null;
                    
                                        activity.trackInfoTitle       = item.title;
                    // Artist, album, year and Shoutcast are blanked so no earlier track's values
                    // remain in them.
                    activity.trackInfoArtist      = "";
                    activity.trackInfoAlbum       = "";
                    activity.trackInfoYear        = "";
                    activity.trackInfoShoutcast   = "";
                    activity.trackInfoDescription = item.description;
                    
                    // Scroll starts again at 0 for this item.
                    activity.trackInfoScrollY = 0;
                    
                    activity.showingTrackInfo = true;
                    
                    activity.showDialog(2);
  }
}
