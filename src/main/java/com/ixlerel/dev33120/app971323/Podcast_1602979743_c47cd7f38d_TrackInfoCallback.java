/*
 * Callback that applies a TrackInfo result for one AudioItem to the activity's track fields and
 * opens dialog 2. infoTask and pendingItem are nulled first. Artist, album and year come from the
 * result, or are blanked when it is null. isNewHtml runs with the item uri after showingTrackInfo
 * is set and before showDialog.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1602979743_c47cd7f38d_TrackInfoCallback
  implements InfoCallback
{
  final Podcast_1602979743_c47cd7f38d owner;
  final AudioItem item;

  Podcast_1602979743_c47cd7f38d_TrackInfoCallback(Podcast_1602979743_c47cd7f38d activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  /**
   * Clears dialog 3 and the metadata refresh before filling the track fields.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.infoTask = null; owner.pendingItem = null;
    owner.trackTitle = item.title;
    if (trackInfo != null)
    {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackYear = trackInfo.year;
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
