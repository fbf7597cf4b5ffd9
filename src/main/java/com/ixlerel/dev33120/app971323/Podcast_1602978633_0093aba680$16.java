package com.ixlerel.dev33120.app971323;

/**
 * Shows the track info dialog for one AudioItem. The progress dialog is removed first, then the
 * fields are filled, then dialog 2 is shown.
 */
final class Podcast_1602978633_0093aba680$16
  implements InfoCallback
{
  final Podcast_1602978633_0093aba680 this$0;
  final AudioItem val$item;

  Podcast_1602978633_0093aba680$16(Podcast_1602978633_0093aba680 paramPodcast_1602978633_0093aba680, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast_1602978633_0093aba680;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingTrackItem = null;
    // Title and description always come from the item itself.
    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      // With no info, the fields are blanked so the previous track's values do not show.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.hasNewHtml(this.val$item.uri);
    this.this$0.showDialog(2);
  }
}
