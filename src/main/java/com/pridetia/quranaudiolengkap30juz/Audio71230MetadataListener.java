package com.pridetia.quranaudiolengkap30juz;

final class Audio71230MetadataListener
implements StreamInfoTask.TrackListener
{
    final AudioItem item;

    Audio71230MetadataListener(Audio71230 audio71230_1, AudioItem audioitem)
    {
        this.audio = audio71230_1;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        audio.showTrackInfo(item, trackmetadata);
    }

    final Audio71230 audio;
}
