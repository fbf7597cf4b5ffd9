/*
 * A fallback Runnable that ends a pending track info request and shows dialog 2 with only the
 * item's title and description. The activity's metadataTask and pendingAudioItem are cleared
 * first, so it no longer treats a fetch as running.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603635222_f7f903b095_BasicInfoRunnable implements Runnable
{
	final Podcast_1603635222_f7f903b095 outer;
    final AudioItem item;
    
    Podcast_1603635222_f7f903b095_BasicInfoRunnable(final Podcast_1603635222_f7f903b095 activity, final AudioItem item) {
        super();
        this.outer = activity;
        this.item = item;
    }
    
    /**
     * Same reset as the InfoCallback path, but every field except title and description is left
     * empty.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.metadataTask = null;
        this.outer.pendingAudioItem = null;
        this.outer.isNewBadHtml(this.item.uri);
        // This version calls isNewBadHtml before filling the fields, whereas the InfoCallback calls
        // it after.
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Resetting the scroll to 0 makes the new text start at the top rather than at the last
        // track's offset.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
