/*
 * Turns a TrackInfo result into the activity's track info state for the item it was built with.
 * trackInfoTask and pendingItem are cleared first. Title and description then come from the item,
 * and artist, album and year come from the result when it is present. isNotLastBadHtml is called
 * with the item uri just before dialog 2 is shown.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Fills the track info fields from TrackInfo, then shows dialog 2 in place of dialog 3.
 */
final class Podcast_1602964891_c093b3ddc8_TrackInfoCallback implements InfoCallback {
  final Podcast_1602964891_c093b3ddc8 outer;
  final AudioItem item;

  Podcast_1602964891_c093b3ddc8_TrackInfoCallback(Podcast_1602964891_c093b3ddc8 activity, AudioItem audioItem){
    this.outer = activity;
    this.item = audioItem;
  }


  @Override
  public final void onTrackInfo(TrackInfo aInfo) {
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null; this.outer.pendingItem = null;
    this.outer.trackInfoTitle = this.item.title;
    // A null TrackInfo still opens the dialog, with artist, album and year blank.
    if(aInfo != null) {
      this.outer.trackInfoArtist = aInfo.artist;
      this.outer.trackInfoAlbum = aInfo.album;
      this.outer.trackInfoYear = aInfo.year;
    } else {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }

    // Shoutcast is blank on both branches.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // The fields are set before the refresh and showDialog so that both show this track's values.
    this.outer.infoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.isNotLastBadHtml(this.item.uri);
    this.outer.showDialog(2);
  }
}
