/*
 * Handles a finished track info lookup for one item. It closes dialog 3, clears the running task,
 * copies title and description from the item and artist, album and year from the optional
 * TrackInfo, then shows dialog 2.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603635096_8a334dd107_TrackInfoCallback implements InfoCallback {
   final Podcast_1603635096_8a334dd107 podcast;
   final AudioItem item;

   Podcast_1603635096_8a334dd107_TrackInfoCallback(Podcast_1603635096_8a334dd107 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.podcast.removeDialog(3);
      this.podcast.infoTask = null;
      this.podcast.infoTitle = this.item.title;
      // With no info, artist, album and year become empty strings rather than null.
      if (info != null) {
         this.podcast.infoArtist = info.artist;
         this.podcast.infoAlbum = info.album;
         this.podcast.infoYear = info.year;
      } else {
         this.podcast.infoArtist = "";
         this.podcast.infoAlbum = "";
         this.podcast.infoYear = "";
      }
      // Shoutcast text is blanked because this path carries no stream data, so text from an
      // earlier stream lookup cannot reappear in the dialog.
      this.podcast.infoShoutcast = "";
      this.podcast.infoDescription = this.item.description;
      // All fields are filled before the scroll reset and before dialog 2 is shown, so both read
      // the new values.
      this.podcast.savedScrollY = 0;
      this.podcast.showingTrackInfo = true;
      this.podcast.pendingItem = null;
      this.podcast.showDialog(2);
   }
}
