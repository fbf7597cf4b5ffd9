/*
 * A Runnable for one activity and one item that ends a pending track info request. It removes
 * dialog 3, clears currentInfoTask and pendingItem, and passes the item uri to hasNewHtml. It then
 * fills the fields and shows dialog 2.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603635523_6789f1768a_BasicInfoRunnable
    implements Runnable
{

    final Podcast_1603635523_6789f1768a outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description. Every other field is blanked
        // so nothing from an earlier track remains.
        outer.removeDialog(3);
        outer.currentInfoTask = null;
        outer.pendingItem = null;
        outer.hasNewHtml(item.uri);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll is reset so the dialog opens at the top of the new text.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Podcast_1603635523_6789f1768a_BasicInfoRunnable(Podcast_1603635523_6789f1768a activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }
}
