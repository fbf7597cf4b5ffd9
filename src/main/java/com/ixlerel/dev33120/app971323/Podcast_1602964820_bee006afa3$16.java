package com.ixlerel.dev33120.app971323;

final class Podcast_1602964820_bee006afa3$16
  implements InfoCallback
{
  final Podcast_1602964820_bee006afa3 activity;
  final AudioItem item;

  Podcast_1602964820_bee006afa3$16(Podcast_1602964820_bee006afa3 paramPodcast_1602964820_bee006afa3, AudioItem paramAudioItem)
  {
    this.activity = paramPodcast_1602964820_bee006afa3;
    this.item = paramAudioItem;
  }

  /**
   * Fills the activity's track info fields, then shows dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    Podcast_1602964820_bee006afa3.access$4700(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // Without info, artist, album and comment become empty strings. The description is always
    // empty.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoComment = paramTrackInfo.comment;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoComment = "";
    }
    this.activity.trackInfoDescription = "";
    this.activity.trackInfoUrl = this.item.uri;
    Podcast_1602964820_bee006afa3.access$4500(this.activity);
    // Set only after all fields are filled.
    this.activity.trackInfoLoaded = true;
    Podcast_1602964820_bee006afa3.access$4900(this.activity);
    this.activity.showDialog(2);
  }
}
