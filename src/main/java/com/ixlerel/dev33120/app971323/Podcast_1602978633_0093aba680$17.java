package com.ixlerel.dev33120.app971323;

/**
 * Fallback that shows the track info dialog with only the item's title and description. Artist,
 * album and year are blanked.
 */
final class Podcast_1602978633_0093aba680$17
  implements Runnable
{
  final Podcast_1602978633_0093aba680 this$0;
  final AudioItem val$item;

  Podcast_1602978633_0093aba680$17(Podcast_1602978633_0093aba680 paramPodcast_1602978633_0093aba680, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast_1602978633_0093aba680;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingTrackItem = null;
    this.this$0.hasNewHtml(this.val$item.uri);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
