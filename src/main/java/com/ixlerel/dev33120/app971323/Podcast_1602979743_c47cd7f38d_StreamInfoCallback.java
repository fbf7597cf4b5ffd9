/*
 * Holds an activity and the AudioItem that a metadata request was made for. onMetadata passes that
 * item and the result to showTrackInfo. onError may replace lastBadHtml, so only the latest
 * qualifying error text is kept.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Stream-info callback for one item; a result is shown as track info for that item.
 */
final class Podcast_1602979743_c47cd7f38d_StreamInfoCallback
  implements InfoCallback
{
  final Podcast_1602979743_c47cd7f38d owner;
  final AudioItem item;

  Podcast_1602979743_c47cd7f38d_StreamInfoCallback(Podcast_1602979743_c47cd7f38d activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void onMetadata(StreamMetadata streamMetadata)
  {
    owner.showTrackInfo(item, streamMetadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Keeps the message text only for codes -3 and -1. Other errors are ignored.
    if ((code == -3) || (code == -1))
      owner.lastBadHtml = html;
  }
}
