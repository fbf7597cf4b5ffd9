/*
 * When run, this ends a pending track info fetch on the activity and shows dialog 2 with only the
 * item's title and description. It clears infoTask and pendingItem first, so the activity no
 * longer sees a fetch in progress when the details dialog opens.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603635096_8a334dd107_BasicInfoRunnable implements Runnable {
   final Podcast_1603635096_8a334dd107 podcast;
   final AudioItem item;

   Podcast_1603635096_8a334dd107_BasicInfoRunnable(Podcast_1603635096_8a334dd107 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void run() {
      this.podcast.removeDialog(3);
      this.podcast.infoTask = null;
      this.podcast.pendingItem = null;
      // Used when no lookup result is available: only the item's own title and description are
      // shown, and the other fields are blank.
      this.podcast.infoTitle = this.item.title;
      this.podcast.infoArtist = "";
      this.podcast.infoAlbum = "";
      this.podcast.infoYear = "";
      this.podcast.infoShoutcast = "";
      this.podcast.infoDescription = this.item.description;
      // The scroll offset is reset so the new text opens at the top rather than at the previous
      // track's position.
      this.podcast.savedScrollY = 0;
      // Fields are set before dialog 2 is shown so it reads them.
      this.podcast.showingTrackInfo = true;
      this.podcast.showDialog(2);
   }
}
