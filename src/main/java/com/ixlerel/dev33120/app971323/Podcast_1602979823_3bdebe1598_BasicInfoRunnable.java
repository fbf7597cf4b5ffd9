/*
 * Runnable that shows dialog 2 for one AudioItem from the item's own data. It removes dialog 3,
 * nulls trackInfoTask and trackInfoItem, and calls isNewHtml with the item uri before any track
 * field changes. It then resets trackInfoScrollY and sets showingTrackInfo ahead of showDialog.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1602979823_3bdebe1598_BasicInfoRunnable implements Runnable
{
  final Podcast_1602979823_3bdebe1598 owner;
  final AudioItem item;

  Podcast_1602979823_3bdebe1598_BasicInfoRunnable(Podcast_1602979823_3bdebe1598 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
    // are blanked.
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null; this.owner.trackInfoItem = null;
    this.owner.isNewHtml(this.item.uri);
    this.owner.trackTitle = this.item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackYear = "";
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
