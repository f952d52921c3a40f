package com.pridetia.quranaudiolengkap30juz;

/**
 * Path that opens dialog 2 without fetched info: title and description come from the item, and
 * every fetched field is blank.
 */
final class Audio71312ShowTrackInfoRunnable implements Runnable {
  final AudioItem item;
  final Audio71312 audio71312; 
  
  Audio71312ShowTrackInfoRunnable(final Audio71312 audiomain, final AudioItem mpaudiocompl) {
    this.audio71312 = audiomain;
    this.item = mpaudiocompl;
  }
  
  @Override
  public final void run() {
    // Same removal of dialog 3 as the success path, so neither path leaves it showing.
    audio71312.removeDialog(3);
                    audio71312.trackInfoTask = null;
                    audio71312.trackInfoItem = null;
                    
                                        audio71312.trackInfoTitle       = item.title;
                    audio71312.trackInfoArtist      = "";
                    audio71312.trackInfoAlbum       = "";
                    audio71312.trackInfoYear        = "";
                    audio71312.trackInfoShoutcast   = "";
                    audio71312.trackInfoDescription = item.description;
                    
                    audio71312.trackInfoScrollY = 0;
                    
                    audio71312.showingTrackInfo = true;
                    
                    audio71312.showDialog(2);
  }
}
