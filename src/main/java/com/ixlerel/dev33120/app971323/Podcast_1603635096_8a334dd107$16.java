package com.ixlerel.dev33120.app971323;

final class Podcast_1603635096_8a334dd107$16 implements InfoCallback {
   final Podcast_1603635096_8a334dd107 podcast;
   final AudioItem item;

   Podcast_1603635096_8a334dd107$16(Podcast_1603635096_8a334dd107 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.podcast.removeDialog(3);
      Podcast_1603635096_8a334dd107.clearTrackInfo(this.podcast);
      this.podcast.trackInfoTitle = this.item.title;
      // With no info, artist, album and year become empty strings rather than null.
      if (info != null) {
         this.podcast.trackInfoArtist = info.artist;
         this.podcast.trackInfoAlbum = info.album;
         this.podcast.trackInfoYear = info.year;
      } else {
         this.podcast.trackInfoArtist = "";
         this.podcast.trackInfoAlbum = "";
         this.podcast.trackInfoYear = "";
      }
      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.description;
      // All fields are filled before the label refresh and before dialog 2 is shown, so both read
      // the new values.
      Podcast_1603635096_8a334dd107.refreshTrackLabel(this.podcast);
      this.podcast.trackInfoShowing = true;
      Podcast_1603635096_8a334dd107.updateRefreshAction(this.podcast);
      this.podcast.showDialog(2);
   }
}
