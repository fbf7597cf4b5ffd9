/*
 * Runnable bound to one activity and one AudioItem that opens dialog 2 without looked-up metadata.
 * run removes dialog 3, nulls infoTask and pendingItem, and calls isNewHtml with the item uri. It
 * then writes the track fields, resets trackInfoScrollY and sets showingTrackInfo before
 * showDialog.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1602979743_c47cd7f38d_BasicInfoRunnable
  implements Runnable
{
  final Podcast_1602979743_c47cd7f38d owner;
  final AudioItem item;

  Podcast_1602979743_c47cd7f38d_BasicInfoRunnable(Podcast_1602979743_c47cd7f38d activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  /**
   * Shows track info with no lookup data: only the title and description come from the item, and
   * the other fields are emptied.
   */
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.infoTask = null; owner.pendingItem = null;
    // Called here before the fields are set, unlike the track-info callback.
    owner.isNewHtml(item.uri);
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    // The scroll offset restarts at 0 for every shown item.
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
