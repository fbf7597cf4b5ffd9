/*
 * Receives a TrackInfo result for one AudioItem and turns it into the activity's track info
 * dialog. onTrackInfo removes dialog 3, nulls trackInfoTask and trackInfoItem, copies title and
 * description from the item and artist, album and year from the result. It then blanks the
 * Shoutcast field and the scroll offset, and calls isNewHtml on the item uri before showDialog(2).
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1602964820_bee006afa3_TrackInfoCallback
  implements InfoCallback
{
  final Podcast_1602964820_bee006afa3 activity;
  final AudioItem item;

  Podcast_1602964820_bee006afa3_TrackInfoCallback(Podcast_1602964820_bee006afa3 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Fills the activity's track info fields, then shows dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null; this.activity.trackInfoItem = null;
    // The title comes from the item rather than the TrackInfo, so it is filled even when the
    // result is null.
    this.activity.trackInfoTitle = this.item.title;
    // Without info, artist, album and year become empty strings.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The Shoutcast field is emptied on every path, and no value from TrackInfo reaches it.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    // Set only after all fields are filled.
    this.activity.showingTrackInfo = true;
    this.activity.isNewHtml(this.item.uri);
    this.activity.showDialog(2);
  }
}
