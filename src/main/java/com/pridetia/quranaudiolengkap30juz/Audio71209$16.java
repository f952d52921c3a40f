package com.pridetia.quranaudiolengkap30juz;

final class Audio71209$16 implements MetadataDownloader.DownloadListener
{
  final Audio71209 activity;
  final AudioItem item;

  Audio71209$16(Audio71209 paramAudio71209, AudioItem paramAudioItem)
  {
    this.activity = paramAudio71209;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadataDownloaded(TrackMetadata paramTrackMetadata)
  {
    Audio71209.access$3300(this.activity, this.item, paramTrackMetadata);
  }

  @Override
  public final void onDownloadStatus(String paramString, int paramInt)
  {
    // Only statuses -3 and -1 keep their message
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.downloadMessage = paramString;
  }
}
