package com.ixlerel.dev33120.app971323;

/**
 * Callback for resolving stream metadata for one item.
 */
final class Podcast_1602964820_bee006afa3$15
  implements InfoCallback
{
  final Podcast_1602964820_bee006afa3 activity;
  final AudioItem item;

  Podcast_1602964820_bee006afa3$15(Podcast_1602964820_bee006afa3 paramPodcast_1602964820_bee006afa3, AudioItem paramAudioItem)
  {
    this.activity = paramPodcast_1602964820_bee006afa3;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(StreamMetadata paramStreamMetadata)
  {
    // The resolved metadata is passed to the activity together with the item.
    this.activity.showTrackInfo(this.item, paramStreamMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message in lastBadHtml. Other errors are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
