package com.ixlerel.dev33120.app971323;

/**
 * Stream-info callback for one item; a result is shown as track info for that item.
 */
final class Podcast_1602979743_c47cd7f38d$15
  implements InfoCallback
{
  final Podcast_1602979743_c47cd7f38d owner;
  final AudioItem item;

  Podcast_1602979743_c47cd7f38d$15(Podcast_1602979743_c47cd7f38d paramPodcast_1602979743_c47cd7f38d, AudioItem paramAudioItem)
  {
    owner = paramPodcast_1602979743_c47cd7f38d;
    item = paramAudioItem;
  }

  @Override
  public final void onMetadata(StreamMetadata paramStreamMetadata)
  {
    owner.showTrackInfo(item, paramStreamMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Keeps the message text only for codes -3 and -1. Other errors are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      owner.lastBadHtml = paramString;
  }
}
