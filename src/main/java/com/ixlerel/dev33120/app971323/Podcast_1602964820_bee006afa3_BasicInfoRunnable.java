/*
 * Runnable that fills the activity's track info fields from one AudioItem and opens dialog 2
 * without any looked-up metadata. It removes dialog 3, clears trackInfoTask and trackInfoItem, and
 * calls isNewHtml with the item uri. It then writes the title and description from the item and
 * empty strings elsewhere, resets the scroll offset and sets showingTrackInfo before showDialog.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1602964820_bee006afa3_BasicInfoRunnable
  implements Runnable
{
  final Podcast_1602964820_bee006afa3 activity;
  final AudioItem item;

  Podcast_1602964820_bee006afa3_BasicInfoRunnable(Podcast_1602964820_bee006afa3 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Same result as the info callback with no info: only title and description are filled.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null; this.activity.trackInfoItem = null;
    // Here the uri check runs before the fields are filled, and in the info callback it runs after.
    this.activity.isNewHtml(this.item.uri);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
