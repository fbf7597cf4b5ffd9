/*
 * Pairs one activity with one AudioItem for a metadata request. A successful result goes to
 * showTrackInfo with the stored item. A failure writes lastBadHtml only for the codes checked in
 * onError.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Stream info callback bound to one AudioItem. Metadata is passed on together with that item, and
 * error codes other than the two below are ignored.
 */
final class Podcast_1602978633_0093aba680_StreamInfoCallback
  implements InfoCallback
{
  final Podcast_1602978633_0093aba680 outer;
  final AudioItem item;

  Podcast_1602978633_0093aba680_StreamInfoCallback(Podcast_1602978633_0093aba680 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    // keep the response text for these two error codes
    if ((code == -3) || (code == -1))
      this.outer.lastBadHtml = html;
  }

  @Override
  public final void onMetadata(StreamMetadata streamMetadata)
  {
    // The item stored at construction is passed, not whichever item is current on the activity.
    this.outer.showTrackInfo(this.item, streamMetadata);
  }
}
