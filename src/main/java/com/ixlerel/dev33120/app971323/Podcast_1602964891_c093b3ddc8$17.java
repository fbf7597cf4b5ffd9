package com.ixlerel.dev33120.app971323;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Podcast_1602964891_c093b3ddc8$17 implements Runnable {
  final Podcast_1602964891_c093b3ddc8 outer;
  final AudioItem item;

  Podcast_1602964891_c093b3ddc8$17(Podcast_1602964891_c093b3ddc8 activity, AudioItem audioItem){
    this.outer = activity;
    this.item = audioItem;
  }


  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Podcast_1602964891_c093b3ddc8.clearPreviousTrack(this.outer);
    // Here the playback reset comes before the fields are filled, while $16 does it after
    // refreshTrackView.
    Podcast_1602964891_c093b3ddc8.resetPlayback(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    Podcast_1602964891_c093b3ddc8.refreshTrackView(this.outer);
    this.outer.trackInfoDialogShown = true;
    this.outer.showDialog(2);
  }
}
