/*
 * Applies a TrackInfo result to the activity for the item captured at construction. metadataTask
 * and gettingTrackItem are cleared. Title and description come from the item, and artist, album
 * and year come from the result or are set to empty strings. isNewHtml is called with the item uri
 * right before showDialog(2).
 */
package com.ixlerel.dev33120.app971323;

/**
 * Fills the track info fields for one item after dialog 3 is removed, then shows dialog 2.
 */
final class Podcast_1602978711_ac9b86d932_TrackInfoCallback
  implements InfoCallback
{
  final Podcast_1602978711_ac9b86d932 outer;
  final AudioItem item;

  Podcast_1602978711_ac9b86d932_TrackInfoCallback(Podcast_1602978711_ac9b86d932 activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    // Both pending references are cleared before any field is written.
    outer.metadataTask = null; outer.gettingTrackItem = null;
    outer.trackInfoTitle = item.title;
    // A null result blanks artist, album and year so values from an earlier track do not remain.
    if (trackInfo != null)
    {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // Shoutcast is emptied on both branches.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.isNewHtml(item.uri);
    outer.showDialog(2);
  }
}
