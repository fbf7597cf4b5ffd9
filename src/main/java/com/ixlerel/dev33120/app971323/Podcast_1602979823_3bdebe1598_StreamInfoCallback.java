/*
 * Callback bound to one activity and one AudioItem. Metadata goes to showTrackInfo with that item,
 * and an error may store its text in the owner's lastHtml field.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1602979823_3bdebe1598_StreamInfoCallback implements InfoCallback
{
  final Podcast_1602979823_3bdebe1598 owner;
  final AudioItem item;

  Podcast_1602979823_3bdebe1598_StreamInfoCallback(Podcast_1602979823_3bdebe1598 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    this.owner.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String text, int code)
  {
    // Only codes -1 and -3 store the text in lastHtml. Code -2 and all other codes leave it
    // unchanged.
    switch (code)
    {
    case -2:
    default:
      return;
    // These cases fall out of the switch to the assignment below.
    case -3:
    case -1:
    }
    this.owner.lastHtml = text;
  }
}
