/*
 * A Runnable for one activity and one item that ends a pending track info request. It removes
 * dialog 3, clears trackInfoTask and gettingTrackItem, passes the item uri to
 * submitUrlForExtension, fills the fields and shows dialog 2.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603635342_fef2647a83_BasicInfoRunnable
implements
    Runnable
{
    final Podcast_1603635342_fef2647a83 activity;
    final AudioItem item;

    Podcast_1603635342_fef2647a83_BasicInfoRunnable(Podcast_1603635342_fef2647a83 p, AudioItem audioItem) {
        activity = p;
        item = audioItem;
    }

    @Override
	public final void run() {
        // Fallback that shows only the item's own title and description.
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.gettingTrackItem = null;
        // Here the dialog is reset before the text is updated; the trackInfo callback does this
        // after.
        activity.submitUrlForExtension(item.uri);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Scroll offset 0 makes the dialog open at the top of the new text.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
