package com.ixlerel.dev33120.app971323;

/**
 * Receives stream info for one item. Failure codes -3 and -1 store the returned string in
 * lastBadHtml; other codes are ignored.
 */
final class Podcast_1602978711_ac9b86d932$15
  implements InfoCallback
{
  final Podcast_1602978711_ac9b86d932 outer;
  final AudioItem item;

  Podcast_1602978711_ac9b86d932$15(Podcast_1602978711_ac9b86d932 paramPodcast_1602978711_ac9b86d932, AudioItem paramAudioItem)
  {
    outer = paramPodcast_1602978711_ac9b86d932;
    item = paramAudioItem;
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1)) {
      outer.lastBadHtml = paramString;
    }
  }
  
  @Override
  public final void onMetadata(StreamMetadata paramStreamMetadata)
  {
    outer.loadTrackInfo(item, paramStreamMetadata);
  }
}
