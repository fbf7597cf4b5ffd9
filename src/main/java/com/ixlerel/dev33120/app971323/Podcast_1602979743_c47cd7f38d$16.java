package com.ixlerel.dev33120.app971323;

final class Podcast_1602979743_c47cd7f38d$16
  implements InfoCallback
{
  final Podcast_1602979743_c47cd7f38d owner;
  final AudioItem item;

  Podcast_1602979743_c47cd7f38d$16(Podcast_1602979743_c47cd7f38d paramPodcast_1602979743_c47cd7f38d, AudioItem paramAudioItem)
  {
    owner = paramPodcast_1602979743_c47cd7f38d;
    item = paramAudioItem;
  }

  /**
   * Clears dialog 3 and the metadata refresh before filling the track fields.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    owner.removeDialog(3);
    owner.infoTask = null; owner.pendingItem = null;
    owner.trackTitle = item.title;
    if (paramTrackInfo != null)
    {
      owner.trackArtist = paramTrackInfo.artist;
      owner.trackAlbum = paramTrackInfo.album;
      owner.trackYear = paramTrackInfo.year;
    }
    else
    {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    // Cleared in both cases; this path never supplies a Shoutcast value.
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.isNewHtml(item.uri);
    owner.showDialog(2);
  }
}
