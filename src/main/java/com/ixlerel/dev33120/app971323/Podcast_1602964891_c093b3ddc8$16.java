package com.ixlerel.dev33120.app971323;

/**
 * Fills the track info fields from TrackInfo, then shows dialog 2 in place of dialog 3.
 */
final class Podcast_1602964891_c093b3ddc8$16 implements InfoCallback {
  final Podcast_1602964891_c093b3ddc8 outer;
  final AudioItem item;

  Podcast_1602964891_c093b3ddc8$16(Podcast_1602964891_c093b3ddc8 activity, AudioItem audioItem){
    this.outer = activity;
    this.item = audioItem;
  }


  @Override
  public final void onTrackInfo(TrackInfo aInfo) {
    this.outer.removeDialog(3);
    Podcast_1602964891_c093b3ddc8.clearPreviousTrack(this.outer);
    this.outer.infoTitle = this.item.title;
    // A null TrackInfo still opens the dialog, with artist, album and genre blank.
    if(aInfo != null) {
      this.outer.infoArtist = aInfo.artist;
      this.outer.infoAlbum = aInfo.album;
      this.outer.infoGenre = aInfo.genre;
    } else {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }

    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    // The fields are set before the refresh and showDialog so that both show this track's values.
    Podcast_1602964891_c093b3ddc8.refreshTrackView(this.outer);
    this.outer.trackInfoDialogShown = true;
    Podcast_1602964891_c093b3ddc8.resetPlayback(this.outer);
    this.outer.showDialog(2);
  }
}
