/*
 * Runnable that shows dialog 2 for one AudioItem without any metadata. It removes dialog 3, nulls
 * metadataTask and gettingTrackItem, and calls isNewHtml with the item uri. It then writes the
 * track info fields from the item, resets trackInfoScrollY to 0 and sets showingTrackInfo before
 * showDialog.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Same fields as the TrackInfo callback, but artist, album and year are always blank; only the
 * item's title and description are filled.
 */
final class Podcast_1602978711_ac9b86d932_BasicInfoRunnable
  implements Runnable
{
  final Podcast_1602978711_ac9b86d932 outer;
  final AudioItem item;

  Podcast_1602978711_ac9b86d932_BasicInfoRunnable(Podcast_1602978711_ac9b86d932 activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.metadataTask = null; outer.gettingTrackItem = null;
    outer.isNewHtml(item.uri);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
