package com.pridetia.quranaudiolengkap30juz;

final class Audio71280MetadataListener implements StreamInfoTask.TrackListener {

    final Audio71280 owner;
    final AudioItem item;

    Audio71280MetadataListener(Audio71280 audio71280_1, AudioItem audioitem1)
    {
        owner = audio71280_1;
        item   = audioitem1;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int msgResId)
    {
        // Keeps the message text only for codes -3 and -1; every other error is ignored here.
        if (msgResId == -3 || msgResId == -1)
        {
            owner.lastBadHtml = message;
        }
    }
}
