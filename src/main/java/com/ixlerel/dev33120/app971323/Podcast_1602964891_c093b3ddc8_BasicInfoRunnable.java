/*
 * Builds the track info dialog for an item when no metadata is available. Dialog 3 is removed,
 * trackInfoTask and pendingItem are cleared, and isNotLastBadHtml is called with the item uri. The
 * fields are then set from the item, with artist, album, year and Shoutcast empty.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Podcast_1602964891_c093b3ddc8_BasicInfoRunnable implements Runnable {
  final Podcast_1602964891_c093b3ddc8 outer;
  final AudioItem item;

  Podcast_1602964891_c093b3ddc8_BasicInfoRunnable(Podcast_1602964891_c093b3ddc8 activity, AudioItem audioItem){
    this.outer = activity;
    this.item = audioItem;
  }


  @Override
  public final void run() {
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null; this.outer.pendingItem = null;
    // Here the playback reset comes before the fields are filled, while the TrackInfoCallback does
    // it after refreshTrackView.
    this.outer.isNotLastBadHtml(this.item.uri);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // infoScrollY is reset to 0 for every newly shown item.
    this.outer.infoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
