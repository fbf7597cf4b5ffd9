package com.ixlerel.dev33120.app971323;

/**
 * Stream info callback bound to one AudioItem. Metadata is passed on together with that item, and
 * error codes other than the two below are ignored.
 */
final class Podcast_1602978633_0093aba680$15
  implements InfoCallback
{
  final Podcast_1602978633_0093aba680 this$0;
  final AudioItem val$item;

  Podcast_1602978633_0093aba680$15(Podcast_1602978633_0093aba680 paramPodcast_1602978633_0093aba680, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast_1602978633_0093aba680;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // keep the response text for these two error codes
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }

  @Override
  public final void onMetadata(StreamMetadata paramStreamMetadata)
  {
    this.this$0.showTrackInfo(this.val$item, paramStreamMetadata);
  }
}
