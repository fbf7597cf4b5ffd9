/*
 * Callback bound to one activity and one AudioItem. onMetadata forwards the result together with
 * that item to loadTrackInfo. onError writes lastBadHtml for two codes and otherwise returns
 * without effect.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Receives stream info for one item. Failure codes -3 and -1 store the returned string in
 * lastBadHtml; other codes are ignored.
 */
final class Podcast_1602978711_ac9b86d932_StreamInfoCallback
  implements InfoCallback
{
  final Podcast_1602978711_ac9b86d932 outer;
  final AudioItem item;

  Podcast_1602978711_ac9b86d932_StreamInfoCallback(Podcast_1602978711_ac9b86d932 activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1)) {
      outer.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onMetadata(StreamMetadata streamMetadata)
  {
    outer.loadTrackInfo(item, streamMetadata);
  }
}
