package com.ixlerel.dev33120.app971323;

final class Podcast_1602964820_bee006afa3$17
  implements Runnable
{
  final Podcast_1602964820_bee006afa3 activity;
  final AudioItem item;

  Podcast_1602964820_bee006afa3$17(Podcast_1602964820_bee006afa3 paramPodcast_1602964820_bee006afa3, AudioItem paramAudioItem)
  {
    this.activity = paramPodcast_1602964820_bee006afa3;
    this.item = paramAudioItem;
  }

  /**
   * Same result as the info callback with no info: only title and url are filled.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Podcast_1602964820_bee006afa3.access$4700(this.activity);
    // Here access$4900 runs before the fields are filled, and in the info callback it runs after.
    Podcast_1602964820_bee006afa3.access$4900(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoComment = "";
    this.activity.trackInfoDescription = "";
    this.activity.trackInfoUrl = this.item.uri;
    Podcast_1602964820_bee006afa3.access$4500(this.activity);
    this.activity.trackInfoLoaded = true;
    this.activity.showDialog(2);
  }
}
