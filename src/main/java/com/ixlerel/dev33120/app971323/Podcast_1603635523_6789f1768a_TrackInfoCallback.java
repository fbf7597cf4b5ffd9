/*
 * Callback for a finished track info lookup on one item. It closes dialog 3, clears
 * currentInfoTask and pendingItem, fills the track info fields from the item and the optional
 * TrackInfo, then shows dialog 2.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603635523_6789f1768a_TrackInfoCallback
    implements InfoCallback
{

    final Podcast_1603635523_6789f1768a outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Closes dialog 3 and shows dialog 2 with the fetched details. A null trackinfo blanks
        // artist, album and year so values from an earlier track are not shown.
        outer.removeDialog(3);
        outer.currentInfoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is blanked in both cases.
        outer.trackInfoShoutcast = "";
        // The description always comes from the item, never from the lookup result.
        outer.trackInfoDescription = item.description;
        // The scroll is reset to 0 so the dialog opens at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // hasNewHtml is given the item uri after every field is set and before dialog 2 is shown.
        outer.hasNewHtml(item.uri);
        outer.showDialog(2);
    }

    Podcast_1603635523_6789f1768a_TrackInfoCallback(Podcast_1603635523_6789f1768a activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }
}
