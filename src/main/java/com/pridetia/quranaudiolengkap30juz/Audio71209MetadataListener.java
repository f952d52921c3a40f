package com.pridetia.quranaudiolengkap30juz;

final class Audio71209MetadataListener implements StreamInfoTask.TrackListener
{
  final Audio71209 activity;
  final AudioItem item;

  Audio71209MetadataListener(Audio71209 paramAudio71209, AudioItem paramAudioItem)
  {
    this.activity = paramAudio71209;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    this.activity.showTrackInfo(this.item, paramTrackMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only statuses -3 and -1 keep their message
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
