/*
 * Callback that applies a TrackInfo result to the activity for one fixed AudioItem. trackInfoTask
 * and pendingTrackItem are nulled before any field changes. Artist, album and year are taken from
 * the result, or blanked when it is null. hasNewHtml runs with the item uri after showingTrackInfo
 * is set and before showDialog(2).
 */
package com.ixlerel.dev33120.app971323;

/**
 * Shows the track info dialog for one AudioItem. The progress dialog is removed first, then the
 * fields are filled, then dialog 2 is shown.
 */
final class Podcast_1602978633_0093aba680_TrackInfoCallback
  implements InfoCallback
{
  final Podcast_1602978633_0093aba680 outer;
  final AudioItem item;

  Podcast_1602978633_0093aba680_TrackInfoCallback(Podcast_1602978633_0093aba680 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.pendingTrackItem = null;
    // Title and description always come from the item itself.
    this.outer.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      // With no info, the fields are blanked so the previous track's values do not show.
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // Shoutcast and the scroll offset get the same values on either branch.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.hasNewHtml(this.item.uri);
    this.outer.showDialog(2);
  }
}
