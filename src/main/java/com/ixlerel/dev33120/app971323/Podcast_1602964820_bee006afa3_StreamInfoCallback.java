/*
 * InfoCallback bound at construction to one activity and one AudioItem, so any result is reported
 * against that item. Metadata goes to showTrackInfo, and an error may store its text in
 * lastBadHtml depending on its code.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Callback for resolving stream metadata for one item.
 */
final class Podcast_1602964820_bee006afa3_StreamInfoCallback
  implements InfoCallback
{
  final Podcast_1602964820_bee006afa3 activity;
  final AudioItem item;

  Podcast_1602964820_bee006afa3_StreamInfoCallback(Podcast_1602964820_bee006afa3 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata streamMetadata)
  {
    // The resolved metadata is passed to the activity together with the item.
    this.activity.showTrackInfo(this.item, streamMetadata);
  }

  /**
   * A code such as -2 leaves lastBadHtml holding whatever text it had before.
   */
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 store the message in lastBadHtml. Other errors are ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = html;
  }
}
