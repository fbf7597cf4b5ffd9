/*
 * Runnable that opens dialog 2 for one AudioItem using only the item's own data. It removes dialog
 * 3, nulls trackInfoTask and pendingTrackItem, and calls hasNewHtml with the item uri before any
 * field is written. It then resets the scroll offset and sets showingTrackInfo before showDialog.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Fallback that shows the track info dialog with only the item's title and description. Artist,
 * album and year are blanked.
 */
final class Podcast_1602978633_0093aba680_BasicInfoRunnable
  implements Runnable
{
  final Podcast_1602978633_0093aba680 outer;
  final AudioItem item;

  Podcast_1602978633_0093aba680_BasicInfoRunnable(Podcast_1602978633_0093aba680 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.pendingTrackItem = null;
    this.outer.hasNewHtml(this.item.uri);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
