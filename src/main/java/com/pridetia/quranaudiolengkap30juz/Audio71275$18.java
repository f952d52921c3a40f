package com.pridetia.quranaudiolengkap30juz;

final class Audio71275$18 implements Runnable {
   final Audio71275 audio;
   final AudioItem item;

   Audio71275$18(Audio71275 audio71275, AudioItem audioitem) {
      super();
      audio = audio71275;
      item = audioitem;
   }

   @Override
   public final void run() {
       audio.removeDialog(3);
       Audio71275.access$5300(audio);
       Audio71275.access$5500(audio);
       audio.infoTitle = item.title;
       audio.infoArtist = "";
       audio.infoAlbum = "";
       audio.infoYear = "";
       audio.infoShoutcast = "";
       audio.infoDescription = item.description;
       Audio71275.access$5100(audio);
       audio.showingTrackInfo = true;
       audio.showDialog(2);
   }
}
