/*
 * Receives the result of a stream metadata lookup for one item. Metadata is passed, together with
 * the item, to the activity's showTrackInfo, and an error may record its html on the activity.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603635096_8a334dd107_StreamInfoCallback implements InfoCallback {
   final Podcast_1603635096_8a334dd107 podcast;
   final AudioItem item;

   Podcast_1603635096_8a334dd107_StreamInfoCallback(Podcast_1603635096_8a334dd107 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onMetadata(StreamMetadata metadata) {
      this.podcast.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String html, int code) {
      // Only result codes -3 and -1 store the returned html on the activity. Any other code leaves
      // lastBadHtml as it was.
      if (code == -3 || code == -1) {
         this.podcast.lastBadHtml = html;
      }
   }
}
