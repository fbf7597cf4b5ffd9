/*
 * Applies a TrackInfo result to the activity's track fields for the AudioItem captured at
 * construction. trackInfoTask and trackInfoItem are cleared, and title and description are copied
 * from the item. Artist, album and year are copied from the result when it is not null. isNewHtml
 * runs with the item uri right before showDialog(2).
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1602979823_3bdebe1598_TrackInfoCallback implements InfoCallback
{
  final Podcast_1602979823_3bdebe1598 owner;
  final AudioItem item;

  Podcast_1602979823_3bdebe1598_TrackInfoCallback(Podcast_1602979823_3bdebe1598 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is closed before dialog 2 is shown.
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null; this.owner.trackInfoItem = null;
    this.owner.trackTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackArtist = trackInfo.artist;
      this.owner.trackAlbum = trackInfo.album;
      this.owner.trackYear = trackInfo.year;
    }
    else
    {
      // Without track info, these fields are blanked so values from the previous track do not
      // show.
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
    }
    // Shoutcast is blank on both branches.
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.isNewHtml(this.item.uri);
    this.owner.showDialog(2);
  }
}
