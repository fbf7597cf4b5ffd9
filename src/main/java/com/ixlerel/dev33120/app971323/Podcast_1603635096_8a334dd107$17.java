package com.ixlerel.dev33120.app971323;

final class Podcast_1603635096_8a334dd107$17 implements Runnable {
   final Podcast_1603635096_8a334dd107 podcast;
   final AudioItem item;

   Podcast_1603635096_8a334dd107$17(Podcast_1603635096_8a334dd107 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void run() {
      this.podcast.removeDialog(3);
      Podcast_1603635096_8a334dd107.clearTrackInfo(this.podcast);
      Podcast_1603635096_8a334dd107.updateRefreshAction(this.podcast);
      // Used when no lookup result is available: only the item's own title and description are
      // shown, and the other fields are blank.
      this.podcast.trackInfoTitle = this.item.title;
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.description;
      Podcast_1603635096_8a334dd107.refreshTrackLabel(this.podcast);
      // Fields are set before dialog 2 is shown so it reads them.
      this.podcast.trackInfoShowing = true;
      this.podcast.showDialog(2);
   }
}
